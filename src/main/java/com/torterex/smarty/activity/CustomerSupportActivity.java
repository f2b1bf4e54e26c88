/*
 * Shows customer-support content and contact options. onCreate wires a vertical RecyclerView to a
 * CustomerSupportAdapter and starts loader 1, whose SupportDataLoader reads the stored support
 * file through FileStoreGateway and returns the current locale's content as a list. onLoadFinished
 * passes only the first entry to the adapter and to bindContact, which turns the phone and email
 * details into dial, mail or web intents. The adapter reports link taps through onClick, which
 * opens the URL in a browser, and the loader registers a content observer on the customer-support
 * file URI.
 */
package com.torterex.smarty.activity;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torterex.android.AsyncListLoader;
import com.torterex.common.exception.CheckedExceptionDecorator;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.adapter.CustomerSupportAdapter;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.domain.applogic.FileStoreGateway;
import com.torterex.smarty.domain.model.fileStore.CustomerSupport;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.util.PackageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomerSupportActivity extends SmartyActivityBase implements CustomerSupportAdapter.Callbacks, LoaderManager.LoaderCallbacks<List<CustomerSupport.Content>>
{

    private RecyclerView mList;
    private CustomerSupportAdapter mAdapter;
    /**
     * Clickable row around the phone text; the dial listener is set on this wrapper, not on
     * mBtnCall.
     */
    private View mWrapperCall;
    private TextView mBtnCall;
    private View mWrapperEmail;
    private TextView mBtnEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_customer_support);

        mList = (RecyclerView) findViewById(R.id.rv_support);
        mList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        mAdapter = new CustomerSupportAdapter(this);
        mList.setAdapter(mAdapter);

        mWrapperCall = findViewById(R.id.wrapper_call);
        mBtnCall = (TextView) findViewById(R.id.txt_call);

        mWrapperEmail = findViewById(R.id.wrapper_email);
        mBtnEmail = (TextView) findViewById(R.id.txt_email);

        // Id 1 is the only loader here; initLoader reuses an existing loader with this id after a
        // configuration change rather than creating a new one.
        getSupportLoaderManager().initLoader(1,null,this);
    }

    @Override
    protected boolean shouldSupportNavigationDrawer() {
        return false;
    }

    @Override
    protected void onGoProUserChangedWhilePaused(String newGoProUserId) {
        // Don't do anything
    }

    @Override
    public void onClick(CustomerSupport.Link link) {
        PackageUtil.openBrowser(this, link.url);
    }

    @Override
    public SupportDataLoader onCreateLoader(int id, Bundle args) {
        return new SupportDataLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<CustomerSupport.Content>> loader, final List<CustomerSupport.Content> data) {
        // A null or empty list, which loadData returns when reading fails, clears the adapter; the
        // phone and email views keep whatever they last showed.
        if (data != null && !data.isEmpty()){
            mAdapter.setData(data.get(0));
            bindContact(data.get(0).contact);

        } else {
            mAdapter.clearData();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<CustomerSupport.Content>> loader) {
    }

    private void bindContact(final CustomerSupport.ContactDisplay contact)
    {
        // contact.phone is dereferenced without a null check, so the phone row is always bound,
        // while the email row depends on the branches below.
        mBtnCall.setText(contact.phone.number);
        mWrapperCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dial = new Intent(Intent.ACTION_DIAL);
                dial.setData(Uri.parse("tel:" + contact.phone.number));
                // resolveActivity returns null when no installed app handles the intent; the tap
                // is then ignored instead of throwing ActivityNotFoundException.
                if (null != dial.resolveActivity(getPackageManager())) {
                    startActivity(dial);
                }
            }
        });

        // A missing email object hides the row, and a mailto address wins over a web form URL. If
        // both strings are empty, neither the visibility nor the listener is changed.
        if (contact.email == null){
            mBtnEmail.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(contact.email.email_address)) {
            mBtnEmail.setVisibility(View.VISIBLE);
            mBtnEmail.setText(contact.email.toString());
            mWrapperEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", contact.email.email_address, null));
                    if (null != intent.resolveActivity(getPackageManager())) {
                        startActivity(intent);
                    }
                }
            });
        } else if (!TextUtils.isEmpty((contact.email.url))) {
            mBtnEmail.setVisibility(View.VISIBLE);
            mBtnEmail.setText(contact.email.toString());
            mWrapperEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(contact.email.url);
                    // The URL keeps any existing query and gains app_version=2.0.27 as one more
                    // parameter.
                    uri = uri.buildUpon()
                            .appendQueryParameter("app_version", "2.0.27")
                            .build();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    if (null != intent.resolveActivity(getPackageManager())) {
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Static nested class, so it holds no reference to the activity, which can be recreated while
     * the loader lives on.
     */
    static class SupportDataLoader extends AsyncListLoader<CustomerSupport.Content> {
        final FileStoreGateway mSupportGateway;

        public SupportDataLoader(Context context) {
            super(context);

            mSupportGateway = new FileStoreGateway(context);
        }

        @Override
        protected void registerDataObserver(ContentObserver observer) {
            getContext().getContentResolver().registerContentObserver(GoProColumns.FileStore
                            .getSingleFileUri(GoProColumns.FileStore.FileType.Customer_Support),
                    true, observer);
        }

        @Override
        protected List<CustomerSupport.Content> loadData() {
            CustomerSupport data;

            try {
                // Any CheckedExceptionDecorator from reading or parsing becomes an empty list,
                // which onLoadFinished treats as no data.
                data = CustomerSupport.newInstance(mSupportGateway.loadSupportData());
            } catch (CheckedExceptionDecorator e) {
                return new ArrayList<>();
            }
            // Wraps the single locale-specific content in a one-element list, so the get(0) in
            // onLoadFinished is that content.
            return Arrays.asList(data.getContentForCurrentLocale());
        }
    }
}
