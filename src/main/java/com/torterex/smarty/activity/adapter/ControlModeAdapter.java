/*
 * Lists camera control modes, one row per mode, showing its title and image. A row is checked when
 * its mode equals the selected mode. Rows are stretched to the parent's width, and a row click
 * goes to an optional listener together with the row's image button and position. The mode list
 * can be replaced, or one mode's image level and title edited in place. Changing the selection or
 * editing a mode does not notify observers, so rows show the change only after the adapter is
 * refreshed.
 */
package com.torterex.smarty.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.CheckedTextView;

import com.torterex.android.view.CheckableImageView;
import com.torterex.internal.domain.camera.ControlMode;
import com.torterex.smarty.R;
import com.torterex.wsdk.domain.camera.constants.CameraModes;

import java.util.ArrayList;
import java.util.List;

public class ControlModeAdapter extends BaseAdapter
{
    private ArrayList<ControlMode> mModes = new ArrayList<>();
    private CameraModes mSelectedMode = CameraModes.Unknown;

    private LayoutInflater mInflator = null;

    private OnModeClickedListener mOnClickListener;

    public ControlModeAdapter(Context context, ArrayList<ControlMode> modes)
    {
        super();

        // The caller's list is kept by reference, so setModes later clears and refills that same
        // list object.
        mModes = modes;

        mInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return mModes.size();
    }

    @Override
    public ControlMode getItem(final int position)
    {
        return mModes.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        // Position doubles as the id, so ids do not follow a mode when setModes reorders the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        final ControlMode mode = getItem(position);
        final View result = (null == convertView) ? mInflator.inflate(R.layout.listitem_mode, parent, false)
                : convertView;

        int parentWidth = parent.getWidth();
        ViewGroup.LayoutParams params = result.getLayoutParams();
        // Resizes only when the parent has been measured (width above 0) and the row's width
        // differs, which avoids a layout request on every bind.
        if (params.width != parentWidth && parentWidth > 0)
        {
            params.width = parentWidth;
            result.setLayoutParams(params);
        }

        CheckedTextView textView = (CheckedTextView) result.findViewById(R.id.txt_title);

        textView.setText(mode.getTitleResource());
        textView.setChecked(mSelectedMode == mode.getMode());

        final CheckableImageView newBtn = (CheckableImageView) result.findViewById(R.id.btn_mode);

        newBtn.setImageResource(mode.getImageResource());
        newBtn.setChecked(mSelectedMode == mode.getMode());
        newBtn.setImageLevel(mode.getImageLevel());

        if (null != mOnClickListener)
        {
            // A new listener on each bind captures this row's position and button, replacing any
            // listener left on a recycled view.
            result.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mOnClickListener.onModeClick(newBtn, position);
                }
            });
        }

        return result;
    }

    public void setModes(List<ControlMode> modes)
    {
        mModes.clear();
        if (null != modes)
            mModes.addAll(modes);

        notifyDataSetChanged();
    }

    /**
     * Updates the first mode matching the camera mode whose image level or title differs, and
     * returns true. Returns false when no mode matches or every match already has these values, so
     * the caller can skip a refresh.
     */
    public boolean changeImageLevel(CameraModes modelWithI2cValue, int newImageLevel, int titleResource)
    {
        for (ControlMode mode : mModes)
        {
            if (mode.getMode() == modelWithI2cValue)
            {
                if ((mode.getImageLevel() != newImageLevel) || (mode.getTitleResource() != titleResource))
                {
                    mode.setImageLevel(newImageLevel);
                    mode.setTitleResource(titleResource);
                    return true;
                }
            }
        }

        return false;
    }

    public CameraModes getSelectedI2CValue()
    {
        return mSelectedMode;
    }

    public void setSelectedI2CValue(CameraModes selectedI2CValue)
    {
        this.mSelectedMode = selectedI2CValue;
    }

    public void setOnClickListener(OnModeClickedListener onClickListener)
    {
        this.mOnClickListener = onClickListener;
    }

    public interface OnModeClickedListener
    {
        void onModeClick(Checkable checkable, int position);
    }
}
