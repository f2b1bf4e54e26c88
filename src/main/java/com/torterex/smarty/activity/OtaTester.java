/*
 * Test screen for firmware updates that lists firmware rows from the content provider and offers a
 * broadcast trigger, a reset button and a Wi-Fi toggle. Each list row shows the name plus a
 * summary built by a custom view binder from four columns. The reset deletes every firmware row,
 * notifies observers, removes the firmware file root and sets the shared static COUNTER back to 1.
 */
package com.torterex.smarty.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torterex.common.GPFileUtil;
import com.torterex.smarty.R;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.service.OtaEnqueueService;

public class OtaTester extends ListActivity {
    public static final String PROPERTY_APP_VERSION = "appVersion";

    public static final String PROPERTY_REG_ID = "registration_id";

    public static final String PROPERTY_ON_SERVER_EXPIRATION_TIME =
            "onServerExpirationTimeMs";

    /**
     * Default lifespan (7 days) of a registration until it is considered
     * expired.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

    private final String TAG = OtaTester.class.getSimpleName();

    private Context mAppContext;

    private WifiManager mWifi;

    private String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Static and public, so its value is shared by the whole process; the clear button resets it
     * to 1.
     */
    public static int COUNTER = 1;

    /**
     * Fixed lookup of sample image URLs keyed 1 to 5, filled once when the class loads.
     */
    private static SparseArray<String> mImages = new SparseArray<String>();
    static {
        mImages.put(1,
                "http://images.example/sample/photo-1.jpg");
        mImages.put(2,
                "http://images.example/sample/photo-2.jpg");
        mImages.put(3,
                "http://images.example/sample/photo-3.jpg");
        mImages.put(4,
                "http://images.example/sample/photo-4.jpg");
        mImages.put(5,
                "http://images.example/sample/photo-5.jpg");
    }

    private Button mButton;

    private ToggleButton mWifiSwitch;

    private Button mBtnClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAppContext = getApplicationContext();
        setContentView(R.layout.a_ota_tester);

        mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        mButton = (Button) findViewById(R.id.btn_send);
        mButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same action OtaWatchListActivity broadcasts when a model is watched again.
                Intent intent = new Intent("gopro.wtf");
                OtaTester.this.sendBroadcast(intent);
            }
        });

        mBtnClear = (Button) findViewById(R.id.btn_clear);
        mBtnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Delete the firmware rows from the db
                getContentResolver()
                        .delete(GoProColumns.Firmware.URI_FIRMWARE, null, null);

                // Signal that rows were deleted.
                getContentResolver().notifyChange(
                        GoProColumns.Firmware.URI_FIRMWARE, null);

                // Rows are removed before the files, so the list empties even if file deletion
                // fails.
                GPFileUtil
                        .deleteFile(OtaEnqueueService.FIRMWARE_FILES_ROOT);

                COUNTER = 1;
            }
        });

        mWifiSwitch = (ToggleButton) findViewById(R.id.tb_wifi);
        // Set before the listener is attached, so reflecting the current Wi-Fi state fires no
        // change callback.
        mWifiSwitch.setChecked(mWifi.isWifiEnabled());
        mWifiSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // Calls setWifiEnabled only when the switch and the radio disagree, so a
                        // matching state causes no request.
                        if (mWifi.isWifiEnabled() != isChecked) {
                            mWifi.setWifiEnabled(isChecked);
                        }
                    }
                });

        // A null projection returns all columns, which the binder needs; name goes to text1 and
        // flag_download to text2.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                this,
                android.R.layout.simple_list_item_2,
                getContentResolver().query(
                        GoProColumns.Firmware.URI_FIRMWARE, null, null, null,
                        null), new String[] {
                        "name",
                        "flag_download" },
                new int[] { android.R.id.text1, android.R.id.text2 });

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor,
                    int columnIndex) {
                boolean handled = true;
                // Only the flag_download column is replaced by a summary such as "model_string: X,
                // version: Y,  flag_download: 1,  _data: path"; returning false for other columns
                // leaves the name to default binding.
                if (columnIndex == cursor
                        .getColumnIndex("flag_download")) {
                    TextView v = (TextView) view;
                    String[] columns = new String[] {
                            "model_string",
                            "version",
                            "flag_download",
                            "_data" };
                    String[] items = new String[columns.length];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = columns[i]
                                + ": "
                                + cursor.getString(cursor
                                        .getColumnIndex(columns[i]));
                    }
                    v.setText(TextUtils.join(",  ", items));

                } else {
                    handled = false;
                }

                return handled;

            }
        });
        getListView().setAdapter(adapter);
    }
}
