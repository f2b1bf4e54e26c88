/*
 * Shows a single-choice list of Vertical items that ActivitiesListLoader loads in the background,
 * and reports the tapped item to the hosting activity. newInstance stores the preselected id and
 * the dialog flag in the arguments. onCreate applies the dialog flag, onViewCreated builds the
 * list and adapter and then starts the loader, and onLoadFinished hands the data to the adapter
 * and checks the row whose id matches the preselected id. The host activity must implement
 * ActivitySelectedListener, because the click handler casts getActivity() to it.
 */
package com.torterex.smarty.activity.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torterex.cloud.adapter.mediaService.model.Vertical;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.loader.cloud.ActivitiesListLoader;

import java.util.ArrayList;
import java.util.List;

public class ActivityPickerDialogFragment extends DialogFragment {

    /**
     * Loader id for this fragment's LoaderManager; it is the only loader started here.
     */
    private static final int LOADER_ACTIVITIES = 0;

    private ListView mActivityListView;
    /**
     * Read from the "activity_id" argument and compared against each row's getItemId, which is
     * getVerticalsId, to pre-check a row.
     */
    private long mActivityIdSelected;
    private ActivityListAdapter mAdapter;

    private LoaderManager.LoaderCallbacks<List<Vertical>> mActivitiesLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Vertical>>() {
        @Override public Loader<List<Vertical>> onCreateLoader(int id, Bundle args) {
            return new ActivitiesListLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<Vertical>> loader, List<Vertical> data) {
            // Swaps the adapter's list for the loaded one; notifyDataSetChanged must follow so the
            // ListView re-reads the count and rows before the scan below.
            mAdapter.setNewActivities(data);
            mAdapter.notifyDataSetChanged();
            // Checks every row whose id equals the preselected id. For ids [3, 7, 9] and a
            // preselected id of 7, position 1 is checked. In single-choice mode, checking a later
            // row unchecks the earlier one, so with duplicate ids the last match stays checked. If
            // no id matches, nothing is checked.
            for (int position = 0; position < mAdapter.getCount(); position++) {
                if (mAdapter.getItemId(position) == mActivityIdSelected) {
                    mActivityListView.setItemChecked(position, true);
                }
            }
        }

        // Nothing is released here; the adapter keeps the last list it was given.
        @Override public void onLoaderReset(Loader<List<Vertical>> loader) {}
    };

    /**
     * With showAsDialog false the fragment is meant to be embedded in a layout instead of being
     * shown as a popup window.
     */
    public static ActivityPickerDialogFragment newInstance(long activityId, boolean showAsDialog) {
        ActivityPickerDialogFragment dialog = new ActivityPickerDialogFragment();
        Bundle args = new Bundle();
        args.putLong("activity_id", activityId);
        args.putBoolean("show_as_dialog", showAsDialog);
        dialog.setArguments(args);
        return dialog;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Defaults to dialog mode when the argument is absent; it is set in onCreate so that
            // it applies before the dialog would be built.
            setShowsDialog(args.getBoolean("show_as_dialog", true));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_dialog_activity_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mActivityIdSelected = getArguments().getLong("activity_id");
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        mActivityListView = (ListView) view.findViewById(R.id.activity_list);
        // Single-choice mode makes a tap check the row, and the click listener then reads the
        // checked position instead of the clicked one.
        mActivityListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAdapter = new ActivityListAdapter(inflater);
        mActivityListView.setAdapter(mAdapter);

        // Initialize the loader
        getLoaderManager().initLoader(LOADER_ACTIVITIES, null, mActivitiesLoaderCallbacks);

        mActivityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Vertical activitySelected = null;
                // When no row is checked, null is passed to the listener.
                if (mActivityListView.getCheckedItemPosition() != AdapterView.INVALID_POSITION) {
                    activitySelected = mAdapter.getItem(mActivityListView.getCheckedItemPosition());
                }
                ((ActivitySelectedListener) getActivity()).onActivitySelected(activitySelected);
            }
        });
    }

    public interface ActivitySelectedListener {
        void onActivitySelected(Vertical activity);
    }

    /**
     * Lists the loaded items by description; hasStableIds returns true, telling the ListView that
     * each id keeps pointing to the same item.
     */
    public static class ActivityListAdapter extends BaseAdapter {
        private List<Vertical> mActivityList = new ArrayList<>();
        private LayoutInflater mInflater;

        public ActivityListAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        public void setNewActivities(List<Vertical> activityList) {
            mActivityList = activityList;
        }

        @Override public int getCount() {
            return mActivityList.size();
        }

        @Override public Vertical getItem(int position) {
            return mActivityList.get(position);
        }

        @Override public long getItemId(int position) {
            return mActivityList.get(position).getVerticalsId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            Vertical activity = mActivityList.get(position);
            if (convertView == null) {
                // Reuses a recycled row when one is given and inflates a new one only otherwise.
                convertView = mInflater.inflate(R.layout.listitem_vertical, null);
            }
            TextView activityName = (TextView) convertView.findViewById(R.id.activity_name);
            activityName.setText(activity.getDescription());
            return convertView;
        }
    }
}
