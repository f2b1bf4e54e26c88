/*
 * Assembles menu actions by wrapping a core copy or delete action in warning decorators chosen by
 * boolean checks. Each warning that applies wraps the result so far, so the last one applied is
 * the outermost. With every flag set, the Wi-Fi warning wraps the camera-battery warning, which
 * wraps the device-battery warning, which wraps the CopyAction. A false flag skips its wrapper,
 * and the inner action is used as it is.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary.menuAction;

import com.torterex.android.action.IMenuAction;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.wsdk.domain.contract.IFunc;

public class MenuActionFactory {
    public static IMenuAction createChooseResolutionSingleAction(SmartyActivityBase context, boolean hasLowDeviceBattery, boolean hasLowGoProBattery,
            boolean hasWeakWifi, long highResSize, long lowResSize, boolean hasLowRes, IFunc<String> messageDelegate, IMenuAction onCancel) {
        // A single item uses count 1 and the shorter CopyAction constructor, which reuses the
        // single sizes as the group sizes.
        return createChooseResolutionHelper(context, hasLowDeviceBattery, hasLowGoProBattery, hasWeakWifi, new CopyAction(context, false, 1,
                highResSize, lowResSize, hasLowRes, messageDelegate), onCancel);
    }

    public static IMenuAction createChooseResolutionGroupAction(SmartyActivityBase context, int count, boolean hasLowDeviceBattery, boolean hasLowGoProBattery,
            boolean hasWeakWifi, long highResSize, long highResGroupSize, long lowResSize, long lowResGroupSize, boolean hasLowRes,
            IFunc<String> messageDelegate, IMenuAction onCancel) {
        return createChooseResolutionHelper(context, hasLowDeviceBattery, hasLowGoProBattery, hasWeakWifi, new CopyAction(context, true, count,
                highResSize, highResGroupSize, lowResSize, lowResGroupSize, hasLowRes, messageDelegate), onCancel);
    }

    private static IMenuAction createChooseResolutionHelper(SmartyActivityBase context, boolean hasLowDeviceBattery, boolean hasLowGoProBattery,
            boolean hasWeakWifi, IMenuAction copyAction, IMenuAction onCancel) {
        IMenuAction result = copyAction;

        if (hasLowDeviceBattery) {
            result = new LowDeviceBatteryAction(result, onCancel, context);
        }
        if (hasLowGoProBattery) {
            result = new LowGoProBatteryAction(result, onCancel, context);
        }
        if (hasWeakWifi) {
            result = new WeakWifiAction(result, onCancel, context);
        }
        return result;
    }

    public static IMenuAction createCopyAction(SmartyActivityBase context, IMenuAction copyAction, int count, boolean hasEnoughSpace, boolean hasLrv,
            IMenuAction onCancel) {
        IMenuAction result = copyAction;
        if (!hasEnoughSpace) {
            // The cancel action is kept only for a single item; for any other count the space
            // warning gets null.
            result = new NotEnoughSpaceAction(copyAction, count == 1 ? onCancel : null, context);
        }
        // When both checks fail, the NoLrvAction wrapper goes around the space warning, and it
        // keeps onCancel for every count.
        if (!hasLrv) {
            result = new NoLrvAction(result, onCancel, count, context);
        }
        return result;
    }

    public static IMenuAction createDeleteAction(SmartyActivityBase context, int count, boolean isGroupType, boolean hasLowGoProBattery, IMenuAction onCancel) {
        // A delete checks only the camera battery; device battery and Wi-Fi are not considered.
        IMenuAction result = new DeleteAction(context, count, isGroupType);
        if (hasLowGoProBattery) {
            result = new LowGoProBatteryAction(result, onCancel, context);
        }
        return result;
    }
}
