package com.torterex.smarty.activity.onboarding;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.CameraListActivity;
import com.torterex.smarty.activity.CustomerSupportActivity;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.flow.FlowBundleValues;
import com.torterex.smarty.activity.fragment.flow.FlowKey;
import com.torterex.smarty.activity.fragment.flow.IFlow;
import com.torterex.smarty.activity.fragment.flow.IFlowStage;
import com.torterex.smarty.activity.fragment.onboarding.camera.factory.CameraListFactory;
import com.torterex.smarty.activity.fragment.onboarding.camera.factory.ConfigWifiCameraFactory;
import com.torterex.smarty.activity.fragment.onboarding.camera.factory.ConnectToCameraFactory;
import com.torterex.smarty.activity.fragment.onboarding.camera.factory.EnterPasswordFactory;
import com.torterex.smarty.activity.fragment.onboarding.camera.factory.ErrorFactory;
import com.torterex.smarty.activity.fragment.onboarding.camera.factory.Hero4SessionIntroFactory;
import com.torterex.smarty.activity.fragment.onboarding.camera.factory.IntroFactory;
import com.torterex.smarty.activity.fragment.onboarding.camera.factory.PairWifiFactory;
import com.torterex.smarty.activity.fragment.onboarding.camera.factory.ScanForCameraFactory;
import com.torterex.smarty.activity.fragment.onboarding.camera.factory.SupportWebsiteFactory;
import com.torterex.smarty.activity.fragment.onboarding.camera.factory.TryAgainFactory;
import com.torterex.smarty.activity.fragment.onboarding.camera.lifecycle.ILifecycleChanged;
import com.torterex.smarty.activity.fragment.onboarding.camera.lifecycle.LifecycleEvent;
import com.torterex.smarty.activity.fragment.onboarding.camera.lifecycle.LifecycleEventInfo;
import com.torterex.smarty.activity.fragment.onboarding.camera.model.CameraScanResult;
import com.torterex.smarty.activity.fragment.onboarding.model.DeviceModel;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;
import com.torterex.wsdk.domain.camera.connection.ConnectivityManagerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * This activity manages the Camera OnBoarding experience, showing the onboarding fragments
 * created by the factories of its {@link OnboardingApplicationController}.
 */
public class CameraOnboardingActivity extends SmartyActivityBase {

    /** Key for providing a camera guid that will allow this activity to start at the wifi pairing stage. */
    public static final String KEY_START_WITH_PAIRING_CAMERA_GUID = "keyStartWithPairingCameraGuid";

    /** Key for providing a camera guid that will allow this activity to start at the wifi config stage. */
    public static final String KEY_START_WITH_CAMERA_CONFIG_GUID = "keyStartWithCameraConfigGuid";

    /** Key for providing the existing {@link DeviceModel} that is used by
     * {@link CameraOnboardingActivity#mOnboardingApplicationController}. */
    public static final String KEY_DEVICE_MODEL = "keyDeviceModel";

    /**
     * This {@link DeviceModel} will determine what camera to onboard and
     * what onboarding steps the user needs to do.
     */
    private DeviceModel mDeviceModel;

    /** This class will manage the creation of onboarding fragments and the flow between them. */
    private OnboardingApplicationController mOnboardingApplicationController;

    /** Used to interact with Smarty's network. */
    private ConnectivityManagerHelper mConnectivityManagerHelper;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_camera_onboarding);

        final Bundle extras = getIntent().getExtras();

        // create the callbacks that the controller uses to interact with the activity
        final OnboardingApplicationController.ControllerCallbacks callbacks = new OnboardingApplicationController.ControllerCallbacks() {

            @Override
            public void finished() {
                finish();
            }

            @Override
            public void hideKeyboard() {
                hideSoftKeyboard();
            }

            @Override
            public void setTitle(String title) {
                CameraOnboardingActivity.this.setTitle(title);
            }
        };

        // get the device model from the intent
        mDeviceModel = (DeviceModel) extras.getSerializable(KEY_DEVICE_MODEL);

        // handle the initialization of the controller
        mOnboardingApplicationController = OnboardingApplicationController.getInstance();
        // A saved state means the activity is being recreated; since the controller is a
        // singleton, this keeps its error counters from being reset.
        final boolean rotatedScreen = savedInstanceState != null;
        // init() reads the start keys from these extras, so a null bundle cannot be passed.
        mOnboardingApplicationController.init(this, getSupportFragmentManager(), mDeviceModel, callbacks, getIntent().getExtras(), rotatedScreen);

        // inform the controller of the lifecycle change
        mOnboardingApplicationController.lifecycleChanged(new LifecycleEventInfo(LifecycleEvent.CREATE));

        mConnectivityManagerHelper = ConnectivityManagerHelper.getInstance(SmartyApp.getInstance());
        // Tracked once per onCreate, so a recreation records another start.
        mTracker.trackEvent("Camera Set Up", "Started", "", 0L);
    }

    @Override
    protected void onGoProUserChangedWhilePaused(final String newUserId) {
        // do nothing
    }

    @Override
    public void onStart() {
        super.onStart();
        // inform the controller of the lifecycle change
        mOnboardingApplicationController.lifecycleChanged(new LifecycleEventInfo(LifecycleEvent.START));
        // Requested in onStart and released in onStop, so the network request lasts exactly while
        // the activity is visible.
        mConnectivityManagerHelper.requestWifiNetwork();
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        mOnboardingApplicationController.resumeFragments();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // inform the controller of the lifecycle change
        mOnboardingApplicationController.lifecycleChanged(new LifecycleEventInfo(LifecycleEvent.SAVE_INSTANCE_STATE, outState));
        // The model is saved under the same key the intent uses.
        outState.putSerializable(KEY_DEVICE_MODEL, mDeviceModel);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // inform the controller of the lifecycle change
        mOnboardingApplicationController.lifecycleChanged(new LifecycleEventInfo(LifecycleEvent.STOP));
        // Pairs with requestWifiNetwork() in onStart.
        mConnectivityManagerHelper.releaseWifiNetwork();
    }

    @Override
    public void onBackPressed() {
        // The controller runs before super.onBackPressed(), so it still sees the entry about to be
        // popped as the top of the back stack and can read the entry below it for the new title.
        mOnboardingApplicationController.onBackPressed();
        super.onBackPressed();
    }

    /**
     * This class handles the state for navigation between camera onboarding fragments.
     */
    private static class OnboardingApplicationController extends Observable implements ILifecycleChanged, IFlow {

        public static final String KEY_START_WITH_CAMERA_CONFIG_GUID = "keyStartWithCameraConfigGuid";
        public static final String KEY_START_WITH_PAIRING_CAMERA_GUID = "keyStartWithPairingCameraGuid";

        /** Count how many times the user failed at connecting. */
        private int mConnectivityErrorCounter;

        /** Count how many times the user failed at pairing */
        private int mPairingErrorCounter;

        /** Count how many times the user failed at initialization. */
        private int mInitializingErrorCounter;

        /**
         * The ssid of the network associated to a GoPro camera that
         * the user is currently attempting to front haul to.
         */
        private String mCurrentSsid;

        /**
         * A reference to the {@link FlowKey} for
         * the last fragment shown to the User.
         */
        private FlowKey mPreviousFlowKey;

        /**
         * This {@link DeviceModel} will determine what camera to onboard and
         * what onboarding steps the user needs to do.
         */
        private DeviceModel mDeviceModel;

        /** This callbacks that controller will initiate when significant events occur. */
        private ControllerCallbacks mCallbacks;

        /** The application's current context. */
        private Context mContext;

        /** This {@link FragmentManager} is used to add and remove fragments from the activity. */
        private FragmentManager mFragmentManager;

        /** If the password configured is not the camera's default password. */
        private boolean mHasCustomPassword;

        /**
         * Used as a null implementation of {@link ControllerCallbacks} to avoid the use
         * of null checking.
         */
        private final ControllerCallbacks mNullControllerCallbacks = new CameraOnboardingActivity.OnboardingApplicationController.ControllerCallbacks() {
            @Override
            public void finished() {
                // do nothing
            }

            @Override
            public void hideKeyboard() {
                // do nothing
            }

            @Override
            public void setTitle(final String title) {
                // do nothing
            }

        };

        // create factories used to generate the onboarding fragments
        private final IntroFactory mIntroFactory = new IntroFactory();
        private final Hero4SessionIntroFactory mHero4SessionIntroFactory = new Hero4SessionIntroFactory();
        private final ScanForCameraFactory mScanForCameraFactory = new ScanForCameraFactory();
        private final CameraListFactory mCameraListFactory = new CameraListFactory();
        private final ConnectToCameraFactory mConnectToCameraFactory = new ConnectToCameraFactory();
        private final ConfigWifiCameraFactory mConfigWifiCameraFactory = new ConfigWifiCameraFactory();
        private final PairWifiFactory mPairWifiFactory = new PairWifiFactory();
        private final ErrorFactory mErrorAlertFactory = new ErrorFactory();
        private final TryAgainFactory mTryAgainFactory = new TryAgainFactory();
        private final SupportWebsiteFactory mSupportWebsiteFactory = new SupportWebsiteFactory();
        private final EnterPasswordFactory mEnterPasswordFactory = new EnterPasswordFactory();

        private OnboardingApplicationController() {
            // singleton
        }

        /**
         * Get the singleton instance.
         * @return the singleton instance
         */
        public static OnboardingApplicationController getInstance() {
            // The holder class is initialised on the first call here, so the instance is created
            // lazily, once, under the JVM's class-initialisation locking. It outlives each
            // activity instance, so init() must refresh every reference on each onCreate.
            return Holder.INSTANCE;
        }

        /**
         * Since this is a singleton, the activity needs to give up to date references to application components.
         * If {@link ControllerCallbacks} is null, then the controller won't attempt any activity operations.
         *
         * @param context An active {@link Context}.
         * @param fm A valid {@link FragmentManager}
         * @param deviceModel The {@link DeviceModel} for the camera that the user will be onboarding.
         * @param controllerCallbacks Represents the {@link CameraOnboardingActivity}
         * @param extras A valid, nonnull {@link Bundle} that originated from the <code>Intent</code>
         *        used to start the camera onboarding experience.
         * @param rotatedScreen If the activity is being recreated from a saved state.
         */
        public void init(
                final Context context,
                final FragmentManager fm,
                final DeviceModel deviceModel,
                final ControllerCallbacks controllerCallbacks,
                final Bundle extras,
                final boolean rotatedScreen) {
            mContext = context;
            mFragmentManager = fm;
            mDeviceModel = deviceModel;

            // if the activity does not have valid controllerCallbacks, then give the controller a null implementation
            mCallbacks = controllerCallbacks == null ? mNullControllerCallbacks : controllerCallbacks;

            // initialize all the factories
            mIntroFactory.init(mContext, this, mFragmentManager);
            mHero4SessionIntroFactory.init(mContext, this, mFragmentManager);
            mScanForCameraFactory.init(mContext, this, mFragmentManager);
            mCameraListFactory.init(mContext, this, mFragmentManager);
            mConnectToCameraFactory.init(mContext, this, mFragmentManager);
            mConfigWifiCameraFactory.init(mContext, this, mFragmentManager, this);
            mPairWifiFactory.init(mContext, this, mFragmentManager);
            mErrorAlertFactory.init(mContext, this, mFragmentManager);
            mTryAgainFactory.init(mContext, this, mFragmentManager);
            mSupportWebsiteFactory.init(mContext, this, mFragmentManager);
            mEnterPasswordFactory.init(mContext, this, mFragmentManager);

            // These keys hold the same strings as the activity's constants, so extras put under
            // either name are read here.
            final String startWithCameraConfigGuid = extras.getString(KEY_START_WITH_CAMERA_CONFIG_GUID);
            final String startWithPairingCameraGuid = extras.getString(KEY_START_WITH_PAIRING_CAMERA_GUID);

            // reset the error counters unless the activity is being recreated
            if (rotatedScreen == false) {
                mConnectivityErrorCounter = 0;
                mPairingErrorCounter = 0;
                mInitializingErrorCounter = 0;
            }

            FlowKey startingFlowKey = null;
            String startingGuid = null;

            // When both keys are set the config guid wins; TextUtils.isEmpty treats null and ""
            // alike, so an empty guid counts as absent.
            if (!TextUtils.isEmpty(startWithCameraConfigGuid)) {
                startingFlowKey = FlowKey.WIFI_CONFIG;
                startingGuid = startWithCameraConfigGuid;
            } else if (!TextUtils.isEmpty(startWithPairingCameraGuid)) {
                startingFlowKey = FlowKey.WIFI_PAIR_CAMERA;
                startingGuid = startWithPairingCameraGuid;
            }

            // only start the first flow if the Activity does not already have Fragments running
            if (mFragmentManager.getBackStackEntryCount() == 0) {

                // if there's a flow key, then load that frag or else load the first intro frag
                if (startingFlowKey != null) {
                    final GoProCamera camera = startingGuid == null ? null : CameraCollection.getInstance().get(startingGuid);
                    final Bundle fragmentExtras = new Bundle();
                    // only start the flow if we know the start point is valid
                    switch (startingFlowKey) {
                        case WIFI_PAIR_CAMERA:
                            if (camera == null) {
                                break;
                            }
                            fragmentExtras.putString("keyName", camera.getName());
                            fragmentExtras.putString("keyIpAddress", camera.getIpAddress());
                            fragmentExtras.putString("keyGuid", startingGuid);
                            gotoWifiPair(fragmentExtras, true);
                            break;
                        case WIFI_CONFIG:
                            fragmentExtras.putString("keyGuid", startingGuid);
                            gotoWifiConfig(fragmentExtras);
                            break;
                    }
                } else {
                    DialogFragment initialFrag = null;
                    FlowKey initialFlowKey = null;

                    // based on the passed in device model, select the correct introduction fragment
                    final Bundle introExtras = new Bundle();
                    // Only these four models choose an intro; the HERO4 Session starts at its fork
                    // stage and reaches INTRO1 from there.
                    switch (mDeviceModel) {
                        case HERO4:
                        case HERO_PLUS_LCD:
                        case HERO3_PLUS_OR_OLDER:
                            initialFlowKey = FlowKey.INTRO1;
                            introExtras.putSerializable("keyFlowKey", initialFlowKey);
                            introExtras.putSerializable("deviceModel", mDeviceModel);
                            initialFrag = mIntroFactory.createDialogFragment(introExtras);
                            break;
                        case HERO4SESSION:
                            initialFlowKey = FlowKey.INTRO_HERO4_SESSION_FORK;
                            initialFrag = mHero4SessionIntroFactory.createDialogFragment(introExtras);
                            break;
                    }

                    // No extras are passed, so a previous dialog, if any, is dismissed without
                    // allowing state loss.
                    next(initialFrag, initialFlowKey, null, false, true);
                }
            }
        }

        /**
         * This should be called when restarting the activity for the controller to refresh its references
         * to the activity.
         */
        public void resumeFragments() {
            // after the activity gets recreated, the fragments' flow callbacks need to be restored
            if (mFragmentManager.getBackStackEntryCount() > 0) {
                final List<Fragment> fragmentList = mFragmentManager.getFragments();
                for (Fragment fragment : fragmentList) {
                    if (fragment != null) {
                        // Every non-null fragment in the manager must implement IFlowStage or this
                        // cast throws; the null check skips empty slots the support fragment
                        // manager can leave in its list.
                        IFlowStage flowStage = (IFlowStage) fragment;
                        // Restored fragments still refer to the flow they were created with, so
                        // they are pointed back at this controller.
                        flowStage.setFlowCallbacks(this);
                    }
                }
            }
        }

        @Override
        public void lifecycleChanged(final LifecycleEventInfo lifecycleEventInfo) {
            // when the activity lifecycle changes, notify the observers
            setChanged();
            notifyObservers(lifecycleEventInfo);
        }

        @Override
        public void gotoNext(final FlowKey currentFragKey, final Bundle extras) {
            switch (currentFragKey) {
                case INTRO1:
                    // check which intro fragment should be shown next
                    final Bundle intro1Bundle = new Bundle();
                    // The Session skips INTRO2 and INTRO3 and goes straight to scanning.
                    final boolean isHero4SessionDevice = mDeviceModel == DeviceModel.HERO4SESSION;
                    if (isHero4SessionDevice) {
                        // the H4 Session has less camera onboarding steps than other camera platforms
                        gotoScanForCameras(intro1Bundle);
                    } else {
                        intro1Bundle.putSerializable("keyFlowKey", FlowKey.INTRO2);
                        intro1Bundle.putSerializable("deviceModel", mDeviceModel);
                        final DialogFragment frag = mIntroFactory.createDialogFragment(intro1Bundle);
                        next(frag, FlowKey.INTRO2, intro1Bundle, false, true);
                    }
                    break;
                case INTRO2:
                    // check which intro fragment should be shown next
                    final Bundle intro2Bundle = new Bundle();
                    // Only HERO4 and HERO_PLUS_LCD get a third intro; the remaining models scan
                    // after INTRO2.
                    final boolean hasExpandPort = mDeviceModel == DeviceModel.HERO4;
                    final boolean hasPlusLcd = mDeviceModel == DeviceModel.HERO_PLUS_LCD;
                    if (hasExpandPort || hasPlusLcd) {
                        intro2Bundle.putSerializable("keyFlowKey", FlowKey.INTRO3);
                        intro2Bundle.putSerializable("deviceModel", mDeviceModel);
                        final DialogFragment frag = mIntroFactory.createDialogFragment(intro2Bundle);
                        next(frag, FlowKey.INTRO3, intro2Bundle, false, true);
                    } else {
                        gotoScanForCameras(intro2Bundle);
                    }
                    break;
                case INTRO3:
                    gotoScanForCameras(extras);
                    break;
                case INTRO_HERO4_SESSION_FORK:
                    // continue with the first intro fragment
                    extras.putSerializable("keyFlowKey", FlowKey.INTRO1);
                    extras.putSerializable("deviceModel", mDeviceModel);
                    final DialogFragment frag = mIntroFactory.createDialogFragment(extras);
                    next(frag, FlowKey.INTRO1, extras, false, true);
                    break;
                case INTRO_HERO4_SESSION1:
                case INTRO_HERO4_SESSION2:
                    gotoScanForCameras(extras);
                    break;
                case SCAN_FOR_CAMERAS:
                    // The scan stage must report a non-null list; one result connects directly,
                    // several go to the list, none shows an error.
                    final ArrayList<CameraScanResult> deviceList = (ArrayList<CameraScanResult>) extras.getSerializable("keyDeviceList");
                    final int deviceCount = deviceList.size();
                    if(deviceCount == 1) {
                        // The connect stage receives the only scanned camera's SSID under keySsid.
                        extras.putString("keySsid", deviceList.get(0).getSsid());
                        gotoConnectToCamera(extras);
                    } else if(deviceCount > 1) {
                        gotoCameraList(extras);
                    } else {
                        final String title = mContext.getString(R.string.unable_to_find_gopro);
                        final String message = mContext.getString(R.string.lets_try_again);
                        final String okBtnText = mContext.getString(android.R.string.ok);
                        gotoError(title, message, okBtnText, false, null, FlowKey.ERROR_UNABLE_TO_FIND_CAMERAS, extras);
                    }
                    break;
                case CAMERA_LIST:
                    gotoConnectToCamera(extras);
                    break;
                case ENTER_PASSWORD:
                    gotoConnectToCamera(extras);
                    break;
                case CONNECT_TO_CAMERA:
                    // Kept so later error messages can name the camera's network and so back
                    // handling can refer to it.
                    mCurrentSsid = extras.getString("keySsid");
                    final FlowBundleValues connectResult = (FlowBundleValues) extras.getSerializable("keyResult");
                    // The connect stage must report a non-null result; a switch on a null enum
                    // throws.
                    switch(connectResult) {
                        case AUTHENTICATION_FAILED:
                            gotoEnterPassword(extras);
                            break;
                        case CONNECTION_ATTEMPT_FAILED:
                            // The counter allows two error dialogs before support: after failures
                            // at counts 0 and 1 it reaches 2, and the third failure goes to
                            // support. Counters are only reset on a fresh start, so later failures
                            // keep going straight to support.
                            if (mConnectivityErrorCounter < 2) {
                                final Resources resources = mContext.getResources();
                                final String title = resources.getString(R.string.unable_to_find_gopro);
                                final String message = resources.getString(R.string.camera_out_of_range_or_enter_password, mCurrentSsid);
                                final String okButtonText = resources.getString(R.string.camera_onboarding_enter_password).toUpperCase();
                                final String cancelButtonText = resources.getString(R.string.try_again).toUpperCase();
                                gotoError(title, message, okButtonText, true, cancelButtonText, FlowKey.ERROR_CONNECTION_ENTER_PASSWORD, extras);
                                ++mConnectivityErrorCounter;
                            } else {
                                gotoSupport(extras);
                            }

                            break;
                        case INIT_FAILED:
                            if (mInitializingErrorCounter < 2) {
                                final Resources resources = mContext.getResources();
                                final String title = resources.getString(R.string.camera_onboarding_could_not_connect_title, mCurrentSsid);
                                final String message = resources.getString(R.string.camera_onboarding_camera_may_be_out_of_range);
                                final String okButtonText = resources.getString(android.R.string.ok);
                                gotoError(title, message, okButtonText, false, null, FlowKey.ERROR_CONNECTION, extras);
                                ++mInitializingErrorCounter;
                            } else {
                                gotoSupport(extras);
                            }
                            break;
                        case INIT_PASSED:
                            // Remembered for CHECK_IF_WIFI_IN_PAIRING_MODE, which decides between
                            // preview and wifi config from it.
                            mHasCustomPassword = extras.getBoolean("hasCustomPassword");
                            gotoWifiPair(extras, false);
                            break;
                    }
                    break;
                case ERROR_CONNECTION_ENTER_PASSWORD:
                    gotoEnterPassword(extras);
                    break;
                case WIFI_PAIR_CAMERA:
                    final FlowBundleValues pairWifiResult = (FlowBundleValues) extras.getSerializable("keyResult");
                    switch (pairWifiResult) {
                        case UNABLE_TO_TURN_ON_CAMERA_FOR_PAIRING:
                            // This counter is shared with UNABLE_TO_PAIR below, so two failures of
                            // either kind in total send the next one to support.
                            if (mPairingErrorCounter < 2) {
                                final Resources resources = mContext.getResources();
                                final String title = resources.getString(R.string.unable_to_find_gopro);
                                final String message = resources.getString(R.string.lets_try_again);
                                final String okBtnText = resources.getString(android.R.string.ok);
                                gotoError(title, message, okBtnText, false, null, FlowKey.ERROR_WIFI_PAIR, extras);
                                ++mPairingErrorCounter;
                            } else {
                                gotoSupport(extras);
                            }

                            break;
                        case HAS_DEFAULT_PASSWORD:
                            gotoWifiConfig(extras);
                            break;
                        case HAS_CUSTOM_PASSWORD:
                            gotoCameraPreview(extras);
                            break;
                        // Wrong PIN and not-in-pairing-mode errors do not advance the pairing
                        // counter, so they never lead to support on their own.
                        case INCORRECT_PIN:
                            final Resources resources = mContext.getResources();
                            final String title = resources.getString(R.string.check_again);
                            final String message = resources.getString(R.string.pin_entered_didnt_match);
                            final String okBtnText = resources.getString(android.R.string.ok);
                            gotoError(title, message, okBtnText, false, null, FlowKey.ERROR_WIFI_PAIR, extras);
                            break;
                        case NOT_IN_PAIRING_MODE:
                            final Resources resources2 = mContext.getResources();
                            final String title2 = resources2.getString(R.string.we_need_to_try_again);
                            final String message2 = resources2.getString(R.string.your_gopro_wasnt_in_pairing_mode);
                            final String okBtnText2 = resources2.getString(android.R.string.ok);
                            gotoError(title2, message2, okBtnText2, false, null, FlowKey.ERROR_WIFI_PAIR, extras);
                            break;
                        case UNABLE_TO_PAIR:
                            if (mPairingErrorCounter < 2) {
                                gotoUnableToPair();
                                ++mPairingErrorCounter;
                            } else {
                                gotoSupport(extras);
                            }

                            break;
                    }

                    break;
                case CHECK_IF_WIFI_IN_PAIRING_MODE:
                    final FlowBundleValues checkResult = (FlowBundleValues) extras.getSerializable("keyResult");
                    switch (checkResult) {
                        case NOT_IN_PAIRING_MODE:
                            // NOT_IN_PAIRING_MODE and UNABLE_TO_PAIR route the same way: a camera
                            // with a custom password goes straight to preview, otherwise the wifi
                            // must still be configured.
                            if (mHasCustomPassword) {
                                gotoCameraPreview(extras);
                            } else {
                                gotoWifiConfig(extras);
                            }

                            break;
                        case INCORRECT_PIN:
                            gotoWifiPair(extras, true);
                            break;
                        case UNABLE_TO_PAIR:
                            if (mHasCustomPassword) {
                                gotoCameraPreview(extras);
                            } else {
                                gotoWifiConfig(extras);
                            }

                            break;
                    }

                    break;
                case WIFI_CONFIG:
                    final FlowBundleValues configResult = (FlowBundleValues) extras.getSerializable("keyResult");
                    switch (configResult) {
                        case RECONNECT_SUCCESS:
                            gotoCameraPreview(extras);
                            break;
                        case RECONNECT_FALIED:
                            // A failed reconnect ends onboarding without opening the preview.
                            mCallbacks.finished();
                            break;
                    }

                    break;
                case SUPPORT:
                    final Intent activityIntent = new Intent(mContext, CustomerSupportActivity.class);
                    mContext.startActivity(activityIntent);
                    break;
                case SUPPORT_WEBSITE:
                    final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(Uri.parse("http://www.vendor.example/support"));
                    mContext.startActivity(viewIntent);

                    // finish the activity once the website is opened
                    mCallbacks.finished();
                    break;
                default:
                    break;
            }
        }

        private void gotoUnableToPair() {
            final Bundle extras = new Bundle();
            extras.putInt("keyTitleId", R.string.unable_to_pair_camera);
            extras.putInt("keyMessageId", R.string.please_try_again_if_this_problem_persists);
            final DialogFragment frag = mSupportWebsiteFactory.createDialogFragment(extras);
            // Starts from a new bundle, so nothing the pairing stage reported is carried into this
            // dialog.
            next(frag, FlowKey.ERROR_WIFI_PAIR, extras, true, false);
        }

        private void gotoEnterPassword(final Bundle bundleToPass) {
            final DialogFragment frag = mEnterPasswordFactory.createDialogFragment(bundleToPass);
            next(frag, FlowKey.ENTER_PASSWORD, bundleToPass, true, false);
        }

        private void gotoWifiConfig(final Bundle bundleToPass) {
            final DialogFragment frag = mConfigWifiCameraFactory.createDialogFragment(bundleToPass);
            // The wifi config fragment must implement IFlowStage to supply its title, which is set
            // before the stage is shown.
            mCallbacks.setTitle(mContext.getString(((IFlowStage) frag).getTitleId()));
            next(frag, FlowKey.WIFI_CONFIG, bundleToPass, false, true);
        }

        private void gotoWifiPair(final Bundle extras, final boolean pairNormally) {
            final DialogFragment frag = mPairWifiFactory.createDialogFragment(extras, pairNormally);
            final FlowKey flowKey = mPairWifiFactory.getFlowKey();
            next(frag, flowKey, extras, true, false);
        }

        private void gotoSupport(final Bundle extras) {
            final String title = mContext.getString(R.string.epic_fail);
            final String message = mContext.getString(R.string.issue_connecting_to_your_gopro);
            final String okButtonText = mContext.getString(R.string.contact_support);
            extras.putSerializable("keyFlowKey", FlowKey.SUPPORT);
            // The error dialog is tagged SUPPORT, so when it reports back gotoNext opens the
            // customer support activity.
            gotoError(title, message, okButtonText, true, null, FlowKey.SUPPORT, extras);
        }

        private void gotoError(final String title, final String message, final String okButtonText, final boolean showCancel, final String cancelButtonText, final FlowKey nextFlow, final Bundle extras) {
            // Writes into the caller's bundle, so these keys stay in it for whatever stage
            // receives it next; the cancel text may be null when no cancel button is shown.
            extras.putString("keyTitle", title);
            extras.putString("keyMessage", message);
            extras.putString("keyOkButtonText", okButtonText);
            extras.putBoolean("keyCancel", showCancel);
            extras.putString("keyCancelButtonText", cancelButtonText);
            extras.putSerializable("keyFlowKey", nextFlow);
            final DialogFragment frag = mErrorAlertFactory.createDialogFragment(extras);
            next(frag, nextFlow, extras, true, false);
        }

        private void gotoTryAgain(final FlowKey nextFlowKey, final int resId, final Bundle extras) {
            extras.putInt("keyMessageId", resId);
            extras.putSerializable("keyFlowKey", nextFlowKey);
            final DialogFragment frag = mTryAgainFactory.createDialogFragment(extras);
            next(frag, nextFlowKey, extras, true, false);
        }

        private void gotoConnectToCamera(final Bundle bundle) {
            final DialogFragment frag = mConnectToCameraFactory.createDialogFragment(bundle);
            next(frag, FlowKey.CONNECT_TO_CAMERA, bundle, true, false);
        }

        private void gotoScanForCameras(final Bundle bundle) {
            final DialogFragment frag = mScanForCameraFactory.createDialogFragment(bundle);
            next(frag, FlowKey.SCAN_FOR_CAMERAS, bundle, true, false);
        }

        private void gotoCameraPreview(final Bundle extras) {
            final String cameraGuid = extras.getString("keyGuid");

            final Intent navToPreview = new Intent(mContext, CameraListActivity.class);
            // A new SSID reported by an earlier stage is preferred over the camera guid when
            // telling the list which camera to select.
            if (extras.containsKey("new_ssid")) {
                String ssid = extras.getString("new_ssid");
                navToPreview.putExtra("preferred_ssid", ssid);
            } else {
                navToPreview.putExtra(EXTRA_CAMERA_GUID, cameraGuid);
            }
            // Brings an existing list activity to the front instead of stacking another copy, and
            // onboarding then finishes.
            navToPreview.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mContext.startActivity(navToPreview);

            mCallbacks.finished();
        }

        private void gotoCameraList(final Bundle bundle) {
            final DialogFragment frag = mCameraListFactory.createDialogFragment(bundle);
            next(frag, FlowKey.CAMERA_LIST, bundle, false, true);
        }

        /**
         * Displays a fragment and attempts to close the previous fragment.
         *
         * @param fragment the fragment to show
         * @param flowKey the key of the fragment, also used as its tag
         * @param extras may hold whether the previous dialog is dismissed allowing state loss
         * @param dialog if the fragment is shown as a dialog instead of replacing the container
         * @param addToBackStack if the transaction is added to the back stack
         */
        private void next(final DialogFragment fragment, final FlowKey flowKey,
                final Bundle extras, final boolean dialog, final boolean addToBackStack) {
            boolean allowStateLoss = false;

            // make sure we aren't re-entering the flow
            if (mFragmentManager.findFragmentByTag(flowKey.getName()) == null) {

                // get previously show fragment
                if (mPreviousFlowKey != null) {
                    final DialogFragment prevFrag = (DialogFragment) mFragmentManager.findFragmentByTag(mPreviousFlowKey.getName());

                    // Only a previous stage shown as a dialog is dismissed here; a previous
                    // container stage is swapped out by the replace() below instead.
                    if (prevFrag != null && prevFrag.getShowsDialog()) {
                        // dismiss fragment as a dialog from its show(FragmentManager, String) method
                        if (extras != null) {
                            // A stage can ask for its dialog to be dismissed while state is
                            // already saved by putting true under this key in the extras it passes
                            // on.
                            allowStateLoss = extras.getBoolean("dismissAllowingStateLoss", false);
                        }

                        if (allowStateLoss) {
                            prevFrag.dismissAllowingStateLoss();
                        } else {
                            prevFrag.dismiss();
                        }
                        // Runs the dismissal now so it completes before the new fragment's
                        // transaction is begun.
                        mFragmentManager.executePendingTransactions();
                    }
                }

                // store the new last frag key
                mPreviousFlowKey = flowKey;

                // Every caller here pairs dialog=true with addToBackStack=false and dialog=false
                // with addToBackStack=true, so dialog stages never reach the back stack and back
                // navigation only walks container stages.
                if (dialog) {
                    try {
                        // since it's being shown modally, replace is not required
                        final FragmentTransaction transaction = mFragmentManager.beginTransaction();
                        if (addToBackStack) {
                            transaction.addToBackStack(flowKey.getName());
                        }
                        // show(transaction, tag) commits the transaction itself, so no separate
                        // commit is needed in this branch.
                        fragment.show(transaction, flowKey.getName());
                    } catch (final IllegalStateException e) {
                        // don't navigate since we're not in a state where we can navigate
                    }
                } else {
                    final FragmentTransaction transaction = mFragmentManager.beginTransaction();
                    transaction.replace(R.id.camera_onboarding_fragment_container, fragment, flowKey.getName());
                    if (addToBackStack) {
                        transaction.addToBackStack(flowKey.getName());
                    }
                    try {
                        // Allowing state loss lets the swap happen after onSaveInstanceState; such
                        // a swap is not kept if the activity is later restored.
                        transaction.commitAllowingStateLoss();
                    } catch (final IllegalStateException e) {
                        // don't navigate since we're not in a state where we can navigate
                    }
                }
            }
        }

        /**
         * Handles the logic for when the user hits the back button in Smarty.
         */
        public void onBackPressed() {
            // The fragment manager is null only if init() has never run.
            if (mFragmentManager == null) {
                // nothing to do without a fragment manager
            } else {
                final int backStackEntryCount = mFragmentManager.getBackStackEntryCount();
                if (backStackEntryCount > 0) {
                    // This top entry is the stage the user is leaving; it is popped only after
                    // this method returns, by the activity's own back handling.
                    final FragmentManager.BackStackEntry backStackEntry = mFragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
                    final FlowKey flowKey = FlowKey.findKeyByName(backStackEntry.getName());

                    try {
                        // With a single entry this asks for index -1, which throws, so the catch
                        // below is the path taken whenever the first stage is being left.
                        final FragmentManager.BackStackEntry backStackEntry2Before = mFragmentManager.getBackStackEntryAt(backStackEntryCount - 2);
                        if (backStackEntry2Before != null) {
                            final IFlowStage newActiveFrag = (IFlowStage) mFragmentManager.findFragmentByTag(backStackEntry2Before.getName());
                            mCallbacks.setTitle(mContext.getString(newActiveFrag.getTitleId()));
                        }
                    } catch (final IndexOutOfBoundsException e) {
                        // Don't set a new title since there are no more fragments
                    }

                    final boolean isWifiConfig = flowKey.equals(FlowKey.WIFI_CONFIG);
                    // These keys match the stages that next() is asked to push onto the back stack
                    // in this class; error, connect, pair and password stages are shown as dialogs
                    // without back stack entries. Leaving any of these counts as a cancel for
                    // tracking, even when the flow does not finish.
                    if (isWifiConfig
                            || flowKey.equals(FlowKey.CAMERA_LIST)
                            || flowKey.equals(FlowKey.INTRO1)
                            || flowKey.equals(FlowKey.INTRO2)
                            || flowKey.equals(FlowKey.INTRO3)
                            || flowKey.equals(FlowKey.INTRO_HERO4_SESSION_FORK)) {
                        SmartyApp.getTracker().trackEvent("Camera Set Up", "Canceled", "", 0L);
                        // Leaving the only entry ends onboarding; super.onBackPressed() still pops
                        // it afterwards.
                        if (backStackEntryCount == 1) {
                            mCallbacks.finished();

                        } else if (
                                !mHasCustomPassword
                                && (flowKey.equals(FlowKey.CHECK_IF_WIFI_IN_PAIRING_MODE)
                                || flowKey.equals(FlowKey.WIFI_PAIR_CAMERA)
                                || flowKey.equals(FlowKey.ERROR_WIFI_PAIR)
                                || flowKey.equals(FlowKey.WIFI_CONFIG))) {
                            // forget the camera network
                            final CameraWifiManager cameraWifiManager = new CameraWifiManager(mContext);
                            cameraWifiManager.removeNetworkConfig(mCurrentSsid);
                            mCurrentSsid = null;
                        }
                    } else {
                        mCallbacks.hideKeyboard();
                    }
                } else {
                    // nothing on the back stack, so leave the onboarding flow
                    mCallbacks.finished();
                }
            }
        }

        /**
         * This listener is used by the camera onboarding activity to communicate significant events.
         */
        public interface ControllerCallbacks {

            /** The flow of the camera onboarding experience has finished.  */
            void finished();

            /** Requests that the keyboard be hidden. */
            void hideKeyboard();

            /** Sets the title to match the current fragment. */
            void setTitle(String title);
        }

        private static class Holder {
            private static final OnboardingApplicationController INSTANCE = new OnboardingApplicationController();
        }
    }
}
