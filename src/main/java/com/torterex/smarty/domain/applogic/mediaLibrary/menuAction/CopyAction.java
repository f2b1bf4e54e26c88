/*
 * Builds the copy dialog that lets the user pick high or low resolution, and labels each button
 * with a size and a rough download time. doAction asks the activity to show a
 * MultiFileDialogFragment under the tag "dialog_multi_file". The dialog's factory fills the
 * optional message from the delegate and sets both buttons from the single-item sizes. A radio
 * listener then swaps the button text between the single and group sizes. Each label comes from
 * getButtonText, which joins the byte text with getApproxTime; that method divides the byte count
 * by the app's download rate.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary.menuAction;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.widget.Button;

import com.torterex.android.action.IMenuAction;
import com.torterex.common.ByteCounter;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.MultiFileDialogFragment;
import com.torterex.wsdk.domain.contract.IFunc;

import java.util.Locale;

public class CopyAction implements IMenuAction {
    private static final String FORMAT_NO_DECIMAL = "%.0f %s";
    private static final String FORMAT_WITH_DECIMAL = "%.1f %s";
    ByteCounter counter = new ByteCounter();
    private final SmartyActivityBase mContext;
    private final boolean mIsGroupType;
    private final int mCount;
    private final boolean mHasLowRes;
    private final long mLowResSingleSize;
    private final long mLowResGroupSize;
    private final String mLowResText;
    private final long mHighResSingleSize;
    private final long mHighResGroupSize;
    private final String mHighResText;
    private IFunc<String> mMessageDelegate;
    private static final String SUFFIX_HR = "hr";
    private static final String SUFFIX_MIN = "min";
    private static final String SUFFIX_SEC = "sec";

    /**
     * For callers with no group sizes: the single sizes are also passed as the group sizes, so
     * choosing the group radio button leaves both labels unchanged.
     */
    public CopyAction(
            SmartyActivityBase context, boolean isGroupType, int count, long highResSingleSize, long lowResSingleSize, boolean hasLowRes,
            IFunc<String> messageDelegate) {
        this(context, isGroupType, count, highResSingleSize, highResSingleSize, lowResSingleSize, lowResSingleSize, hasLowRes, messageDelegate);
    }

    public CopyAction(SmartyActivityBase context, boolean isGroupType, int count, long highResSingleSize, long highResGroupSize, long lowResSingleSize,
            long lowResGroupSize, boolean hasLowRes, IFunc<String> messageDelegate) {
        mHasLowRes = hasLowRes;
        mIsGroupType = isGroupType;
        mCount = count;
        mContext = context;

        mLowResSingleSize = lowResSingleSize;
        mLowResGroupSize = lowResGroupSize;
        mHighResSingleSize = highResSingleSize;
        mHighResGroupSize = highResGroupSize;
        // Both resource strings are used as format patterns that getButtonText fills with the size
        // text and then the time text.
        mLowResText = context.getString(R.string.btn_low_resolution_format);
        mHighResText = context.getString(R.string.btn_high_resolution_format);

        mMessageDelegate = messageDelegate;
    }

    @Override
    public void doAction(final MenuItem item) {
        mContext.showDialog("dialog_multi_file", new SmartyActivityBase.DialogFactory() {
            @Override
            public DialogFragment createDialog() {
                // The message stays null when no delegate was given, and it is computed when the
                // dialog is built rather than when the action was created.
                String message = null;
                if (mMessageDelegate != null) {
                    message = mMessageDelegate.execute();
                }
                // The buttons always start with the single-item sizes, even when mIsGroupType is
                // true; group sizes appear only after the group radio button is checked.
                MultiFileDialogFragment result = MultiFileDialogFragment.newInstance(item.getItemId(), item.getTitle(), mCount, mIsGroupType, message,
                        getButtonText(mHighResText, mHighResSingleSize), getButtonText(mLowResText, mLowResSingleSize), mHasLowRes);
                result.setRadioButtonListener(new MultiFileDialogFragment.RadioButtonCheckedListener() {
                    @Override
                    public void onRadioButtonChecked(int radioBtn, AlertDialog dialog) {
                        // Low resolution is on the negative button and high resolution on the
                        // positive one.
                        Button lowResBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        Button highResBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        switch (radioBtn) {
                            case MultiFileDialogFragment.RADIO_BUTTON_SINGLE:
                                lowResBtn.setText(getButtonText(mLowResText, mLowResSingleSize));
                                highResBtn.setText(getButtonText(mHighResText, mHighResSingleSize));
                                break;
                            case MultiFileDialogFragment.RADIO_BUTTON_GROUP:
                                lowResBtn.setText(getButtonText(mLowResText, mLowResGroupSize));
                                highResBtn.setText(getButtonText(mHighResText, mHighResGroupSize));
                                break;
                            // Any other radio id leaves both labels as they are.
                            default:
                                break;
                        }
                    }
                });
                // Keeps this fragment instance, with the listener set above, when the activity is
                // recreated, for example on rotation.
                result.setRetainInstance(true);
                return result;
            }
        });
    }

    private String getButtonText(String formatString, long bytes) {
        return String.format(Locale.US, formatString, counter.toString(bytes), getApproxTime(bytes));
    }

    /**
     * Scales whole seconds up to minutes and then hours while the value reaches 60. For example,
     * 150 s gives 2 plus 30/60, which prints as "2.5 min". 5000 s gives 83.33 min, then 1 plus
     * 23.33/60, which prints as "1.4 hr".
     */
    private String getApproxTime(long bytes) {
        double duration = getApproxSecondsToDownload(bytes);
        String suffix = SUFFIX_SEC;

        // The cast drops the fraction before the test, so the minute step starts at 60 whole
        // units.
        if ((long) duration >= 60) {
            long minutes = (long) duration / 60;
            double fractionOfMinutes = duration % 60 / 60;
            duration = minutes + fractionOfMinutes;
            suffix = SUFFIX_MIN;
        }

        if ((long) duration >= 60) {
            long hours = (long) duration / 60;
            double fractionOfHours = duration % 60 / 60;
            duration = hours + fractionOfHours;
            suffix = SUFFIX_HR;
        }

        // An estimate below one second, including zero bytes, is shown as 1 sec rather than 0.
        if (SUFFIX_SEC.equals(suffix) && duration < 1) {
            duration = 1;
        }

        // Avoid showing the decimal in seconds.
        String format = duration < 10 && !SUFFIX_SEC.equals(suffix) ? FORMAT_WITH_DECIMAL : FORMAT_NO_DECIMAL;
        // Values of 10 or more in minutes or hours are rounded to whole numbers, so 12.5 min
        // prints as "13 min".
        return String.format(format, duration, suffix);
    }

    /**
     * Integer division truncates: 1,999,999 bytes at 1,000,000 bytes per second counts as 1
     * second. The rate is read again on each call.
     */
    private int getApproxSecondsToDownload(long bytes) {
        long bytesPerSecond = SmartyApp.getInstance().getDownloadRate();
        return (int) (bytes / bytesPerSecond);
    }
}
