package com.torterex.wsdk.domain.camera.operation;

import com.torterex.wsdk.domain.camera.GoProCamera;

import java.util.Calendar;
import java.util.Locale;

/**
 * Sets the camera clock to the phone's local time. The time goes as six bytes (year within the
 * century, month, day, hour, minute, second), each written "%xx" like the other byte parameters.
 */
public class SetDateTimeOperation implements GoProCamera.CameraOperation {
    private final GoProCamera mCamera;

    public SetDateTimeOperation(GoProCamera camera) {
        mCamera = camera;
    }

    @Override
    public boolean execute() {
        final Calendar now = Calendar.getInstance();
        final String dateTime = String.format(Locale.ENGLISH, "%%%02x%%%02x%%%02x%%%02x%%%02x%%%02x",
                now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        return mCamera.remoteSetCameraDateTime(dateTime);
    }
}
