/*
 * Lists four camera models under a header that cannot be selected, and reports the tapped one to
 * the host activity as a DeviceModel. The adapter tags each row with its model-name string
 * resource id, and the click handler maps that tag back to a DeviceModel. The handler then calls
 * the activity's Callbacks and sends an analytics event with the model's display name. The host
 * activity must implement Callbacks, or the cast in the click handler fails.
 */
package com.torterex.smarty.activity.fragment.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.onboarding.model.DeviceModel;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.model.constants.Analytics;

import java.util.ArrayList;

public class ChooseDeviceFragment extends DialogFragment {

    public interface Callbacks {
        void choseDevice(DeviceModel deviceModel);
    }

    /**
     * A public no-argument constructor lets the framework recreate the fragment; arguments are
     * supplied through newInstance instead.
     */
    public ChooseDeviceFragment() {
    }

    /**
     * Stores camerasOnly in the arguments under the same key that onCreateView reads back.
     */
    public static ChooseDeviceFragment newInstance(boolean camerasOnly) {
        Bundle args = new Bundle();
        args.putBoolean("camerasOnly", camerasOnly);
        final ChooseDeviceFragment frag = new ChooseDeviceFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final ListView listView = (ListView) inflater.inflate(R.layout.f_onboarding_choose_device, container, false);

        View header = inflater.inflate(R.layout.list_header_onboarding_device_chooser, null, false);
        TextView headerTv = (TextView) header.findViewById(R.id.header_tv);
        headerTv.setText(getString(R.string.choose_device_title));
        // Passing false for isSelectable keeps the header from acting as an item, but it still
        // takes list position 0, so adapter rows start at list position 1.
        listView.addHeaderView(header, null, false);

        // The order of adds is the order shown: Session, Plus LCD, HERO4, then one row covering
        // the older models.
        final ArrayList<DeviceInfo> deviceList = new ArrayList<>(5);
        deviceList.add(new DeviceInfo(R.drawable.hero4session, R.string.hero4Session));
        deviceList.add(new DeviceInfo(R.drawable.hero_plus_lcd, R.string.hero_plus_lcd));
        deviceList.add(new DeviceInfo(R.drawable.hero4, R.string.hero4));
        deviceList.add(new DeviceInfo(R.drawable.hero3plus, R.string.hero3plus_hero3_hero2));

        getArguments().getBoolean("camerasOnly", true);
        final ModelListAdapter adapter =  new ModelListAdapter(getActivity(),
                getActivity().getLayoutInflater(), deviceList);
        listView.setAdapter(adapter);

        return listView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView deviceList = (ListView) view.findViewById(R.id.deviceList);
        deviceList.setOnItemClickListener(new ListView.OnItemClickListener(){

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (view.getId() != R.id.onboarding_title_layout) {  // ignore clicks on the header
                    // The tag set in getView is a model-name string id, and each of the four ids
                    // maps to one DeviceModel.
                    switch ((int) view.getTag()) {
                        case R.string.hero3plus_hero3_hero2:
                            ((Callbacks)getActivity()).choseDevice(DeviceModel.HERO3_PLUS_OR_OLDER);
                            break;
                        case R.string.hero4:
                            ((Callbacks)getActivity()).choseDevice(DeviceModel.HERO4);
                            break;
                        case R.string.hero4Session:
                            ((Callbacks)getActivity()).choseDevice(DeviceModel.HERO4SESSION);
                            break;
                        case R.string.hero_plus_lcd:
                            ((Callbacks)getActivity()).choseDevice(DeviceModel.HERO_PLUS_LCD);
                            break;
                    }
                    // Sent on every row click, after the callback, with the localized name
                    // resolved from the same tag.
                    AnalyticsDispatcher.getInstance().dispatch("camera-device-selected",
                            Analytics.GTM.CameraSetup.getCameraDeviceSelectedMap(getString((int) view.getTag())));
                }
            }
        });
    }

    /**
     * Adapter over the fixed DeviceInfo list built in onCreateView.
     */
    private static class ModelListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private ArrayList<DeviceInfo> mDeviceList;

        public ModelListAdapter(final Context context, final LayoutInflater inflater,
                                final ArrayList<DeviceInfo> deviceList) {
            mContext = context;
            mLayoutInflater = inflater;
            mDeviceList = deviceList;
        }

        @Override
        public int getCount() {
            return mDeviceList.size();
        }

        @Override
        public DeviceInfo getItem(final int position) {
            return mDeviceList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // DeviceInfo does not override hashCode, so this is the object's identity hash, stable
            // because the same instances stay in the list.
            return mDeviceList.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Ignores convertView and inflates a fresh row on every call, so nothing from a
            // previously shown row carries over.
            convertView = mLayoutInflater.inflate(R.layout.list_item_onboarding_device_chooser, null, false);
            // Consecutive rows alternate the background drawable level: position 2 gives level 0
            // and position 3 gives level 1.
            convertView.getBackground().setLevel(position % 2);
            final DeviceInfo camera = getItem(position);
            // The click listener switches on this tag and passes it to getString, so it must be
            // the model-name string resource id.
            convertView.setTag(camera.getModelNameId());
            final int imageId = camera.getDeviceImageId();
            final ImageView iv = (ImageView) convertView.findViewById(R.id.modelIv);
            iv.setBackgroundResource(imageId);
            final int modelNameId = camera.getModelNameId();
            final TextView modelNameTv = (TextView) convertView.findViewById(R.id.modelNameTv);
            modelNameTv.setText(mContext.getString(modelNameId));
            return convertView;
        }
    }

    /**
     * Pairs a drawable id for the row image with a string id for the model name; both are resource
     * ids.
     */
    private static class DeviceInfo {
        private int mDeviceImageId;
        private int mModelNameId;

        public DeviceInfo(int deviceImageId, int modelNameId) {
            mDeviceImageId = deviceImageId;
            mModelNameId = modelNameId;
        }

        public int getDeviceImageId() {
            return mDeviceImageId;
        }

        public int getModelNameId() {
            return mModelNameId;
        }
    }
}
