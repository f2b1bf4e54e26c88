/*
 * Reads the poor-connection setting from the file store, parses it from its JSON stream and
 * returns it as a list of at most one item. The loader observes the setting file's single-file
 * URI, so changes to that file are watched.
 */
package com.torterex.smarty.activity.loader;

import android.content.Context;
import android.database.ContentObserver;

import com.torterex.android.AsyncListLoader;
import com.torterex.common.exception.CheckedExceptionDecorator;
import com.torterex.smarty.domain.applogic.FileStoreGateway;
import com.torterex.smarty.domain.model.fileStore.PoorConnectionSetting;
import com.torterex.smarty.provider.GoProColumns;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the poor connection setting from the file store.
 */
public class PoorConnectionSettingLoader extends AsyncListLoader<PoorConnectionSetting> {
    final FileStoreGateway mSupportGateway;

    public PoorConnectionSettingLoader(Context context) {
        super(context);
        mSupportGateway = new FileStoreGateway(context);
    }

    @Override
    protected void registerDataObserver(ContentObserver observer) {
        getContext().getContentResolver().registerContentObserver(GoProColumns.FileStore
                .getSingleFileUri(GoProColumns.FileStore.FileType.PoorConnectionSetting), true, observer);
    }

    @Override
    protected List<PoorConnectionSetting> loadData() {
        PoorConnectionSetting poorConnectionSetting;
        try {
            final InputStream poorConnectionSettingsJsonStream = mSupportGateway.loadPoorConnectionSettingsData();
            poorConnectionSetting = PoorConnectionSetting.newInstance(poorConnectionSettingsJsonStream);
        } catch (CheckedExceptionDecorator e) {
            return new ArrayList<PoorConnectionSetting>();
        }
        // Arrays.asList gives a fixed-size list holding exactly one element.
        return Arrays.asList(poorConnectionSetting);
    }

}
