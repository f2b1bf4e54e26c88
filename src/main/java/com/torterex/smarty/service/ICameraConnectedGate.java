package com.torterex.smarty.service;

/**
 * Gate that decides when the app may auto-connect to a camera. Callers enter it with onEnterGate
 * and leave it with onExitGate.
 */
public interface ICameraConnectedGate
{
    enum CameraNetworkState {
        Unknown,
        Searching,
        Connecting,
        Connected,
        Disconnected,
        FailedAuth;
    }

    enum CameraConnectionMode {
        Default,
        Autoconnect,
        Restart,
        Manual,
        None
    }

    /**
     * Action of the broadcast that reports camera network state. The EXTRA_* keys below name the
     * values it carries.
     */
    String ACTION_NETWORK_STATE_CHANGE = "com.torterex.smarty.wifi_NETWORK_STATE_CHANGED";
    String EXTRA_CAMERA_NETWORK_STATE = "camera_network_state";
    String EXTRA_CAMERA_CONNECTION_MODE = "camera_connection_mode";
    String EXTRA_SSID = "extra_ssid";

    /**
     * Set rules on how auto connections occur.
     * @param mode one of the {@link CameraConnectionMode} values
     */
    void setConnectionMode(CameraConnectionMode mode);

    /**
     * Set rules on how auto connections occur for the camera specified by ssid.
     * @param mode one of the {@link CameraConnectionMode} values
     * @param ssidRequested specifies the SSID that is the target of this requested mode
     */
    void setConnectionMode(CameraConnectionMode mode, String ssidRequested);

    /**
     * Return the current connection mode
     * @return the current mode
     */
    CameraConnectionMode getCurrentMode();

    /**
     * Enter the gate for connecting to a camera device
     */
    void onEnterGate(boolean connectToPreviousCamera);

    /**
     * Leave the gate for connecting to a camera device
     */
    void onExitGate();

    /**
     * Sends the current state
     */
    void sendCurrentState();

    /**
     * Ignore next time the device exits the gate
     */
    void ignoreNextExit();

    /**
     * No-op implementation for when no real gate is present. Every setter and event is ignored,
     * and getCurrentMode returns null, so callers must handle a null mode.
     */
    ICameraConnectedGate EMPTY = new ICameraConnectedGate()
    {


        @Override public CameraConnectionMode getCurrentMode() { return null; }

        @Override public void setConnectionMode(final CameraConnectionMode mode) { }

        @Override public void setConnectionMode(final CameraConnectionMode mode, final String ssidRequested) { }

        @Override public void sendCurrentState()
        {
        }

        @Override public void ignoreNextExit()
        { }

        @Override public void onEnterGate(final boolean connectToPreviousCamera)
        { }

        @Override public void onExitGate()
        { }
    };
}
