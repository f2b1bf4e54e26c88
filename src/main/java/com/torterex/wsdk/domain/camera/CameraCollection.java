package com.torterex.wsdk.domain.camera;

import android.content.Context;
import android.text.TextUtils;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.contract.IAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for maintaining instances of GoProCamera classes
 *
 */
public class CameraCollection {

    private final static String     TAG = CameraCollection.class.getSimpleName();

    /**
     * The single shared instance is created when the class loads, so getInstance never returns
     * null and needs no lock.
     */
    private static final CameraCollection      mInstance           = new CameraCollection();
    private List<GoProCamera>                  mCameras;

    private CameraCollection() {
        mCameras = new ArrayList<>();
    }

    public static CameraCollection getInstance() {
        return mInstance;
    }

    /**
     * Factory method to create a camera for use.
     * 
     * @param applicationContext 
     *  Context holder for Android environment
     * @return 
     *  Instance of camera object for use with SDK
     */
    public GoProCamera createCamera(Context applicationContext) {
        // Defaults to an Unknown protocol and a tracker whose callbacks do nothing, so the camera
        // always receives a non-null tracker.
        return createCamera(applicationContext, GoProCamera.ProtocolVersion.Unknown, new IAnalyticsTracker() {

            @Override
            public void trackWifiVersion(String version) {
                // NO-OP
            }

            @Override
            public void trackOtaOutcome(boolean pass, String errorCode) {
                // NO-OP
            }

            @Override
            public void trackDualHeroConnection(String firmwareDetails) {
                // NO-OP
            }

        });
    }
    
    /**
     * Factory method to create a camera for use.
     * 
     * @param applicationContext :
     *  Context holder for Android environment
     * @param protocalVersion :
     *  Protocol version of the camera
     * @param tracker :
     *  Analytics tracker passed to the camera
     * @return :
     *  Instance of camera object for use with SDK
     */
    public GoProCamera createCamera(Context applicationContext, GoProCamera.ProtocolVersion protocalVersion, IAnalyticsTracker tracker) {
        GoProCamera camera = new GoProCamera(applicationContext, protocalVersion, tracker);
        // The camera is registered before it is returned, so get(guid) can find it as soon as this
        // call ends.
        add(camera);
        return camera;
    }

    /**
     * Get a list of cameras
     *
     * @return 
     *  ArrayList of managed GoProCamera objects
     */
    public synchronized List<GoProCamera> getCameras() {
        // Returns a copy, so callers can't add or remove cameras through the list.
        return new ArrayList<>(mCameras);
    }

    /*
     * Add a camera to the collection
     *
     * @param camera
     *  GoProCamera object to add
     */
    private synchronized void add(GoProCamera camera) {
        Log.i(TAG, "Camera added: " + camera.getGuid());

        for (GoProCamera cam : mCameras) {
            Log.i(TAG, "Existing Camera: " + cam.getGuid());
        }

        // No duplicate check is made, so the same camera or GUID can be added twice; get returns
        // the first match.
        mCameras.add(camera);
    }

    /**
     *  Shut down the camera and remove the camera object
     *  from the managed collection
     *  
     *  @param camera
     *   Camera object to remove from collection   
     */
    public synchronized boolean remove(GoProCamera camera) {
        Log.i(TAG, "Camera removed: " + camera.getGuid());
        // Shutdown happens even when the camera is not in the collection; the return value is then
        // false.
        camera.shutdown();
        return mCameras.remove(camera);
    }

    /*
     *  Retrieve GoProCamera object based on GUID.
     *  
     *  @return 
     *   GoProCamera object if found; otherwise, null
     */
    public synchronized GoProCamera get(String guid) {
        // A null or empty GUID returns null without scanning the list.
        if (!TextUtils.isEmpty(guid)) {
            for (GoProCamera nextCamera : mCameras) {
                if (TextUtils.equals(guid, nextCamera.getGuid())) {
                    return nextCamera;
                }
            }
        }

        return null;
    }
}
