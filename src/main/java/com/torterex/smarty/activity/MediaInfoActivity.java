/*
 * Shows and edits the details of one cloud media record, which CloudMediaGateway loads by the user
 * id and cloud id in the launching intent; if no record is found, the screen closes at once.
 * Title, description, capture date and time, location, activity and gear are bound to views. The
 * date, time and location pickers write straight into mCalendar and mLocationName, while activity
 * and gear are chosen in separate picker activities whose results return through onActivityResult.
 * Two loaders fetch the activity and gear catalogues so that stored ids can be shown by name, and
 * each onPause writes the current edits back through the gateway.
 */
package com.torterex.smarty.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaType;
import com.torterex.cloud.adapter.mediaService.model.GoProProduct;
import com.torterex.cloud.adapter.mediaService.model.Vertical;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.adapter.PlacesAutoCompleteAdapter;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.dialog.ActivityPickerDialogFragment;
import com.torterex.smarty.activity.fragment.dialog.ProductPickerDialogFragment;
import com.torterex.smarty.activity.loader.cloud.ActivitiesListLoader;
import com.torterex.smarty.activity.loader.cloud.GearListLoader;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.cloud.CloudMediaSerializer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements the picker listener interfaces so onActivityResult can reuse onActivitySelected and
 * onProductsSelected for results coming back from the picker activities.
 */
public class MediaInfoActivity extends SmartyActivityBase implements ActivityPickerDialogFragment.ActivitySelectedListener, ProductPickerDialogFragment.ProductsSelectedListener {
    /**
     * Both extras are required: onCreate reads them from getExtras() without a null check, and
     * together they identify the record passed to the gateway.
     */
    public static final String EXTRA_MEDIA_CLOUDID = "MEDIA_CLOUDID";
    public static final String EXTRA_GOPRO_USERID = "GOPRO_USERID";

    public static final String TAG = MediaInfoActivity.class.getSimpleName();

    private String mUserID;
    private long mMediaCloudId;

    private CloudMedia mCloudMedia;

    private EditText mTitleEditText;
    private EditText mDescriptionEditText;
    private TextView mActivities;
    private TextView mGear;
    /**
     * Holds the chosen location; unlike the other fields it is not read back from its view in
     * onPause.
     */
    private String mLocationName;

    /**
     * Holds the edited capture date and time; the date picker and the time picker each change only
     * their own fields, and onPause saves the whole value as epoch milliseconds.
     */
    private Calendar mCalendar;

    private CloudMediaGateway mGateway;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_media_details_info);

        Bundle extras = getIntent().getExtras();
        mUserID = extras.getString(EXTRA_GOPRO_USERID);
        mMediaCloudId = extras.getLong(EXTRA_MEDIA_CLOUDID);

        mGateway = new CloudMediaGateway(this);

        mCloudMedia = mGateway.getCloudMedia(mUserID, mMediaCloudId);

        // Make sure we have a valid cloud media record
        if (mCloudMedia == null) {
            finish();
            // Returning right after finish() skips all view binding and loader setup, since every
            // later step reads mCloudMedia.
            return;
        }

        mTitleEditText = (EditText) findViewById(R.id.title_name_entry);
        mTitleEditText.setText(mCloudMedia.getTitle());

        mDescriptionEditText = (EditText) findViewById(R.id.caption_name_entry);
        mDescriptionEditText.setText(mCloudMedia.getDescription());

        Date captureDateTime = mCloudMedia.getCaptureDate();

        mCalendar = Calendar.getInstance();
        // Seeding the calendar from the stored capture date makes both pickers open on the current
        // value.
        mCalendar.setTime(captureDateTime);

        final TextView dateTaken = (TextView) findViewById(R.id.date_taken_entry);
        dateTaken.setText(DateFormat.getDateInstance().format(captureDateTime));
        dateTaken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "Date taken clicked");

                DatePickerDialog dialog = new DatePickerDialog(MediaInfoActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // This sets only year, month and day, so the time of day chosen earlier is
                        // kept; monthOfYear is zero-based like Calendar.MONTH, so it passes
                        // straight through.
                        mCalendar.set(year, monthOfYear, dayOfMonth);

                        dateTaken.setText(DateFormat.getDateInstance().format(mCalendar.getTime()));
                    }
                }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));

                dialog.show();
            }
        });

        final TextView timeTaken = (TextView) findViewById(R.id.time_entry);
        timeTaken.setText(DateFormat.getTimeInstance().format(captureDateTime));
        timeTaken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The final false argument opens the picker in 12-hour mode.
                TimePickerDialog dialog = new TimePickerDialog(MediaInfoActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Only hour and minute change; seconds and the date stay as they were in
                        // mCalendar.
                        mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        mCalendar.set(Calendar.MINUTE, minute);

                        timeTaken.setText(DateFormat.getTimeInstance().format(mCalendar.getTime()));
                    }
                }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), false);

                dialog.show();
            }
        });

        TextView duration = (TextView) findViewById(R.id.length_entry);
        // Splits the millisecond duration into whole minutes and the leftover seconds, e.g. 125000
        // ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:05".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(mCloudMedia.getDuration());
        long seconds = TimeUnit.MILLISECONDS.toSeconds(mCloudMedia.getDuration())
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mCloudMedia.getDuration()));

        // %02d pads the seconds to two digits, while minutes are not padded or capped, so 61
        // minutes shows as "61:..".
        duration.setText(minutes + ":" + String.format("%02d", seconds));

        // Photos have no length or frame rate. Photos are a single frame.
        if (mCloudMedia.getType() == CloudMediaType.Photo) {
            // Hide the duration
            duration.setVisibility(View.GONE);
            findViewById(R.id.length_label).setVisibility(View.GONE);
        }

        // mLocationName changes only when a suggestion is tapped, so text typed without picking a
        // suggestion is not saved.
        mLocationName = mCloudMedia.getLocationName();

        AutoCompleteTextView locationTextView = (AutoCompleteTextView) findViewById(R.id.location_name_entry);

        double latitude = mCloudMedia.getLatitude();
        double longitude = mCloudMedia.getLongitude();

        Log.d(TAG, "latitude: " + latitude + " longitude: " + longitude);

        // The adapter is given the media's coordinates along with the row layout for the
        // suggestion list.
        locationTextView.setAdapter(new PlacesAutoCompleteAdapter(this, R.layout.listitem_auto_complete, latitude, longitude));
        locationTextView.setText(mLocationName);
        locationTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mLocationName = (String) adapterView.getItemAtPosition(position);
            }
        });

        // The activity label stays unset here and is filled in when the activities loader finds
        // this id.
        mActivityId = mCloudMedia.getActivityId();
        mActivities = (TextView) findViewById(R.id.activity_name_entry);
        mActivities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent recreationPickerIntent = new Intent(MediaInfoActivity.this, RecreationPickerActivity.class);
                recreationPickerIntent.putExtra(RecreationPickerActivity.EXTRA_ACTIVITY_ID, mActivityId);

                startActivityForResult(recreationPickerIntent, RecreationPickerActivity.REQUEST_CODE_ACTIVITY_SELECTED);
            }
        });

        mGear = (TextView) findViewById(R.id.gear_used_entry);
        // The picked id list starts as the record's stored gear and is sent to the product picker
        // as the preselection.
        mPickedProductIdList = (ArrayList<Long>) mCloudMedia.getGearIds();

        mGear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent productPickerIntent = new Intent(MediaInfoActivity.this, ProductPickerActivity.class);
                productPickerIntent.putExtra(ProductPickerActivity.EXTRA_SELECTED_ITEM_IDS, mPickedProductIdList);

                startActivityForResult(productPickerIntent, ProductPickerActivity.REQUEST_CODE_ITEMS_SELECTED);
            }
        });

        // Load the gear and activities from the cloud

        getSupportLoaderManager().initLoader(LOADER_ACTIVITIES, null, mActivitiesLoaderCallbacks);
        // Each loader id selects its own callbacks; initLoader reuses an existing loader with the
        // same id instead of starting a new one.
        getSupportLoaderManager().initLoader(LOADER_PRODUCTS, null, mGearLoaderCallbacks);
    }

    @Override
    protected void onGoProUserChangedWhilePaused(String newGoProUserId) {
        // The loaded record belongs to the previous user, so the screen closes rather than showing
        // or saving it under the new one.
        finish();
    }

    @Override
    protected void onPause() {
        // Save the edited media data

        ContentValues values = new ContentValues();
        // The keys are the field names that updateMedia receives; the editable text is read from
        // the views at save time.
        values.put("title", mTitleEditText.getText().toString());
        values.put("description", mDescriptionEditText.getText().toString());

        values.put("location_name", mLocationName);
        values.put("activity", mActivityId);
        // Stored as epoch milliseconds taken from the edited calendar.
        values.put("capture_date", mCalendar.getTime().getTime());

        // Serialize the picked gear ids
        values.put("gear", CloudMediaSerializer.gearToString(mPickedProductIdList));

        // The save runs on every pause, so leaving for a picker activity also writes the current
        // edits.
        mGateway.updateMedia(mUserID, mMediaCloudId, values);

        super.onPause();
    }

    private LoaderManager.LoaderCallbacks<List<Vertical>> mActivitiesLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Vertical>>() {
        @Override
        public Loader<List<Vertical>> onCreateLoader(int id, Bundle args) {
            Log.d(TAG, "mActivitiesLoaderCallbacks onCreateLoader");
            return new ActivitiesListLoader(getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<List<Vertical>> loader, List<Vertical> data) {
            Log.d(TAG, "mActivitiesLoaderCallbacks onLoadFinished");

            // Every entry is checked, so the last match sets the label, and when none match the
            // label is left as it was.
            for (Vertical activity : data) {
                if (activity.getVerticalsId() == mActivityId) {
                    mActivities.setText(activity.getDescription());
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Vertical>> loader) {
            Log.d(TAG, "mActivitiesLoaderCallbacks onLoaderReset");
        }
    };

    private LoaderManager.LoaderCallbacks<List<GoProProduct>> mGearLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<GoProProduct>>() {
        @Override
        public Loader<List<GoProProduct>> onCreateLoader(int id, Bundle args) {
            Log.d(TAG, "mGearLoaderCallbacks onCreateLoader");
            return new GearListLoader(getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<List<GoProProduct>> loader, List<GoProProduct> data) {
            Log.d(TAG, "mGearLoaderCallbacks onLoadFinished");

            // Cached so onActivityResult can turn returned ids back into products.
            mGoProProducts = (ArrayList<GoProProduct>) data;

            // Matches against the gear ids stored on the record, not the in-memory picked list.
            List<Long> gearIds = mCloudMedia.getGearIds();

            if (gearIds == null || gearIds.size() == 0) {
                // No gear on this record, leave the label untouched
                return;
            }

            StringBuilder gearNamesBuilder = new StringBuilder("");

            for (GoProProduct product : data) {
                if (gearIds.contains(product.getProductId())) {
                    gearNamesBuilder.append(product.getName() + ", ");
                }
            }

            // Builds "A, B, " and trims it to "A, B,", then the substring up to the last comma
            // gives "A, B".
            String gearName = gearNamesBuilder.toString().trim();

            // Stored ids that match no loaded product leave the builder empty, so the placeholder
            // label is shown.
            if (TextUtils.isEmpty(gearName)) {
                mGear.setText(R.string.select_gear_label);
            } else {
                gearName = gearName.substring(0, gearName.lastIndexOf(",")); // Trim the trailing ","
                Log.d(TAG, "Gear Name: " + gearName);
                mGear.setText(gearName);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<GoProProduct>> loader) {
            Log.d(TAG, "mGearLoaderCallbacks onLoaderReset");
        }
    };

    private long mActivityId;
    private ArrayList<Long> mPickedProductIdList;
    private ArrayList<GoProProduct> mGoProProducts;

    private static final int LOADER_ACTIVITIES = 0;
    private static final int LOADER_PRODUCTS = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult request code: " + requestCode + " result code: " + resultCode);

        // Once the gear list has loaded, only products present in it are kept. Returned ids with no
        // loaded product are dropped.
        if (resultCode == RESULT_OK && requestCode == ProductPickerActivity.REQUEST_CODE_ITEMS_SELECTED) {
            // The picker returns the chosen ids as a serializable ArrayList of Long under the same
            // extra key it was given.
            ArrayList<Long> productIds = (ArrayList<Long>) data.getSerializableExtra(ProductPickerActivity.EXTRA_SELECTED_ITEM_IDS);

            ArrayList<GoProProduct> selectedItems = new ArrayList<GoProProduct>();

            // The gear list has not loaded yet, so keep the picked ids as they are.
            if (mGoProProducts == null) {
                mPickedProductIdList = productIds;
                return;
            }

            // The result follows the order of the loaded catalogue rather than the order of the
            // returned ids.
            for (GoProProduct product : mGoProProducts) {
                if (productIds.contains(product.getProductId())) {
                    selectedItems.add(product);
                }
            }

            onProductsSelected(selectedItems);
        }

        if (resultCode == RESULT_OK && requestCode == RecreationPickerActivity.REQUEST_CODE_ACTIVITY_SELECTED) {
            Vertical.Builder builder = new Vertical.Builder();
            // Rebuilds a Vertical from the returned id and name; the id falls back to 0 when the
            // extra is absent.
            builder.setVerticalsId(data.getLongExtra(RecreationPickerActivity.EXTRA_ACTIVITY_ID, 0)).setDescription(data.getStringExtra(RecreationPickerActivity.EXTRA_ACTIVITY_NAME));

            onActivitySelected(builder.build());
        }
    }

    @Override
    public void onActivitySelected(Vertical activity) {
        // A null activity or empty name shows the placeholder but keeps the previous mActivityId,
        // so that id is still saved.
        if (activity == null || TextUtils.isEmpty(activity.getDescription())) {
            mActivities.setText(R.string.select_activity_label);
        } else {
            mActivities.setText(activity.getDescription());
            mActivityId = activity.getVerticalsId();
        }
    }

    @Override
    public void onProductsSelected(ArrayList<GoProProduct> productList) {
        Log.d(TAG, "onProductsSelected ");
        // Replaces the picked list, filled with ids in the same order as the names in the label.
        mPickedProductIdList = new ArrayList<Long>();
        StringBuilder gearString = new StringBuilder();
        for (GoProProduct product : productList) {
            gearString.append(product.getName()).append(", ");
            mPickedProductIdList.add(product.getProductId());
        }

        // Trim any trailing ", " at the end.
        String gearNames = gearString.toString().trim();

        // An empty list needs its own branch because lastIndexOf(",") returns -1 there and
        // substring(0, -1) would throw.
        if (productList.size() == 0) {
            gearNames = "";
        } else {
            gearNames = gearNames.substring(0, gearNames.lastIndexOf(",")); // Trim the trailing ","
        }

        Log.d(TAG, "new gear names: " + gearNames);

        mGear.setText(gearNames);
    }
}
