/*
 * Drives the home screen: it builds the channel, picture-of-the-day and local media rows,
 * schedules cloud syncs, and gates the remote button. The button stays disabled until the camera
 * history loader, the poor-connection setting loader and, when needed, bootstrap each call
 * taskCompleted on mEnableCameraClick. Its completion callback enables the button and installs the
 * click routing. Content observers registered in onStart and removed in onStop reload row bitmaps
 * when the picture-of-the-day or video-of-the-day providers change. Redirect and manual Wi-Fi
 * flags survive recreation through the instance-state bundle, and onStart consumes a pending
 * redirect.
 */
package com.torterex.smarty.activity;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torterex.android.action.ChainActionDecorator;
import com.torterex.android.action.IChainAction;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.common.GPCameraUtil;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.MultiSubjectObservable;
import com.torterex.common.contract.ICompletable;
import com.torterex.internal.service.FrameExtractorService;
import com.torterex.internal.service.MediaClipService;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.ManualConnectionFragment;
import com.torterex.smarty.activity.loader.CameraHistoryLoader;
import com.torterex.smarty.activity.loader.PoorConnectionSettingLoader;
import com.torterex.smarty.activity.onboarding.DeviceOnboardingActivity;
import com.torterex.smarty.domain.applogic.home.PoorConnectionSettingHelper;
import com.torterex.smarty.domain.applogic.mediaLibrary.AppRollGateway;
import com.torterex.smarty.domain.applogic.mediaLibrary.HomeScreenMediaThumbnailCache;
import com.torterex.smarty.domain.applogic.mod.HomeScreenMediaWrapper;
import com.torterex.smarty.domain.applogic.mod.internetHandlers.ConfirmInternetAction;
import com.torterex.smarty.domain.applogic.mod.internetHandlers.InternetRequest;
import com.torterex.smarty.domain.applogic.ota.OtaPreferenceUtil;
import com.torterex.smarty.domain.model.CameraHistoryInfo;
import com.torterex.smarty.domain.model.constants.Analytics;
import com.torterex.smarty.domain.model.fileStore.PoorConnectionSetting;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.receiver.OtaReceiver;
import com.torterex.wsdk.domain.contract.IFunc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class HomeActivity extends SmartyActivityBase implements ManualConnectionFragment.ManualConnectListener
{
	/**
	 * Log tag, also used by PreviewImageCacheTask for its messages.
	 */
	public static final String TAG = HomeActivity.class.getSimpleName();
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Task key completed when the camera history loader delivers its list.
	 */
	private static final String TASK_HISTORY_LOADED = "task_history_loaded";
	/**
	 * Instance-state keys for the pending redirect flags and the manual Wi-Fi flag, read in
	 * onCreate and written in onSaveInstanceState.
	 */
	private static final String REDIRECT_FLAG_POD = "redirect_flag_pod";
	private static final String REDIRECT_FLAG_GOPRO_CHANNEL = "redirect_flag_gopro_channel";
	private static final String MANUALLY_SELECTED_WIFI = "manually_selected_wifi";
	/**
	 * Task key completed when the poor-connection setting loader delivers, even when it delivers
	 * no setting.
	 */
	private static final String TASK_POOR_CONNECTION_SETTING_LOADED = "task_poor_setting_loaded";

	/**
	 * Task key registered only when bootstrap had not finished by onCreate; onBootstrapComplete
	 * completes it.
	 */
	private static final String TASK_BOOSTRAP_COMPLETE = "task_bootstrap_complete";

	/**
	 * True when the history loader returned at least one camera; it decides whether the remote
	 * button opens the camera list or onboarding.
	 */
	private boolean mHasHistoryData;

	private PoorConnectionSettingHelper.Builder mPoorConnectionSettingHelperBuilder;
	/**
	 * Null until the setting loader yields at least one setting; while null, the remote click
	 * skips the poor-connection dialog check.
	 */
	private PoorConnectionSettingHelper mPoorConnectionSettingHelper;
	private HomeScreenMediaWrapper mGoProChannel;
	/**
	 * Extras shared by the periodic and the manual sync request, marked with the sync_mod flag.
	 */
	private Bundle mSyncMod;
	private ImageContentObserver mGoProChannelObserver;
	private ImageContentObserver mPodObserver;
	
	/**
	 * Pending redirects; onStart clears each one just before opening its URL.
	 */
	private boolean mPodRedirect = false;
	private boolean mGoProChannelRedirect = false;
	private boolean mManuallySelectedWifi = false;
	/**
	 * Cleared by onGoProUserChangedWhilePaused so the next onResume skips one reload of the media
	 * row, then set back to true.
	 */
	private boolean mGoProUserUnchanged = true;
	
	private static final String DIALOG_TAG_MANUAL_CONNECT = "manual_connect_wifi";
	private static final String DIALOG_TAG_CONNECTING_TO_INTERNET = "internet_connect_dialog";
	/**
	 * Static, so every instance shares it; onStop's removeCallbacksAndMessages(null) drops
	 * everything pending on it, including work posted for another instance.
	 */
	private static final Handler mDialogHandler = new Handler();

	private volatile long mConnectingAtTime;

	/**
	 * Collects named tasks; the ICompletable registered in onCreate is what enables and wires the
	 * remote button.
	 */
	private final MultiSubjectObservable mEnableCameraClick = new MultiSubjectObservable();
	
	private Account mAccount;

	private TextView mBtnRemote;

	private Observer mMediaThumbnailCacheObserver;
	HomeScreenMediaThumbnailCache mMediaThumbnailCache;
	private HomeScreenMediaWrapper mHomeScreenRowHelper;
        private HomeScreenMediaWrapper mPod;
		private View mRowGoProChannel;
		private View mRowPictureOfTheDay;

	/**
	 * On a user-selected broadcast the cloud row is reset to its placeholder, the user id is
	 * updated only when the account extra is present, and then refreshCloudMediaRow runs.
	 */
	private BroadcastReceiver mNewSelectedUser = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.torterex.smarty.action.USER_SELECTED"))
			{
				clearCloudMediaRow();
				Account account = intent.getParcelableExtra("extra_gopro_user_account");
				if(account != null)
				{
					AccountManagerHelper accountHelper = new AccountManagerHelper(HomeActivity.this);
					mGoProUserId = accountHelper.getGoProUserId(account);
				}
				refreshCloudMediaRow();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_home);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setLogo(R.drawable.logo);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (OtaPreferenceUtil.isOtaEnabled()) OtaReceiver.setAlarm(this);
		mTracker.trackView("Launch");
		mTracker.trackEvent("device", "Launch", Analytics.getDeviceName(), 0L);
		// savedInstanceState goes to the builder now, because the helper itself is only built
		// later, in the setting loader's onLoadFinished.
		mPoorConnectionSettingHelperBuilder = new PoorConnectionSettingHelper.Builder(this, savedInstanceState);
		mEnableCameraClick.registerTask(TASK_HISTORY_LOADED);
		mEnableCameraClick.registerTask(TASK_POOR_CONNECTION_SETTING_LOADED);
		// Bootstrap is awaited only if it is still running; otherwise the two loader tasks alone
		// gate the button.
		if (!SmartyApp.getInstance().isBootstrapFinished())
		{
			mEnableCameraClick.registerTask(TASK_BOOSTRAP_COMPLETE);
		}
		mEnableCameraClick.register(new ICompletable()
		{
			@Override
			public void onComplete()
			{
				// Enabling and the click listener are attached together, so before completion the
				// button neither looks enabled nor reacts.
				mBtnRemote.setEnabled(true);
				mBtnRemote.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						final Intent navToPreviewScreen = new Intent(v.getContext(), CameraListActivity.class);
						// The two Wi-Fi checks only record analytics events; they do not change
						// where the click leads.
						if (GPCameraUtil.isWifi5GhzOnly(v.getContext()))
						{
							mTracker.trackEvent("Connectivity", "WiFi 5GHz Only - Enabled", Build.MODEL + " | " + Locale.getDefault().getLanguage(), 0L);
						}
						if (GPCameraUtil.isWifiOptimizationEnabled(v.getContext()))
						{
							mTracker.trackEvent("Connectivity", "WiFi Optimization - Enabled", Build.MODEL + " | " + Locale.getDefault().getLanguage(), 0L);
						}
						// Routing order: the poor-connection dialog wins when the helper says to
						// show it, and it receives the camera-list intent to continue with.
						// Otherwise known cameras lead to the camera list and an empty history
						// leads to onboarding.
						if (mPoorConnectionSettingHelper != null && mPoorConnectionSettingHelper.shouldShowDialog(v.getContext()))
						{
							mPoorConnectionSettingHelper.showFixSettingDialog(navToPreviewScreen);
						}
						else if (mHasHistoryData)
						{
							startActivity(navToPreviewScreen);
						}
						else
						{
							startActivity(new Intent(v.getContext(), DeviceOnboardingActivity.class));
						}
					}
				});
			}
		});

		// The account obtained here is the one passed to every sync call in this activity.
		AccountManagerHelper accountManagerHelper = new AccountManagerHelper(this);
		mAccount = accountManagerHelper.getAccountOrCreateDummy();
		mBtnRemote = (TextView) findViewById(R.id.btn_remote);
		// Starts disabled; only the mEnableCameraClick completion callback enables it.
		mBtnRemote.setEnabled(false);
		
        mRowGoProChannel = findViewById(R.id.wrapper_gopro_channel);
        // The channel row decodes the cached video-of-the-day file; its second function returns an
        // empty string, whereas the picture-of-the-day row below returns its formatted date.
        mGoProChannel = new HomeScreenMediaWrapper(mRowGoProChannel, R.drawable.default_vod_sample, createCacheLoadStrategy(new IFunc<String>()
        {

			@Override
			public String execute()
			{
				return SmartyApp.getInstance().getVodCacheFile();
			}
                  }), new IFunc<String>()
            {
                @Override
                public String execute() {
                    return "";
                }
            }
        );
        mGoProChannel.setTitle(R.string.experience_gopro_channel);
		// A row click logs a view under the given tag and opens the URL in a browser directly,
		// without the internet confirmation that performRedirect uses.
		mRowGoProChannel.setOnClickListener(createModClickHandler("Channel", getString(R.string.experience_gopro_channel_url)));


		mRowPictureOfTheDay = findViewById(R.id.wrapper_pod);
		mPod = new HomeScreenMediaWrapper(mRowPictureOfTheDay, R.drawable.default_pod_sample, createCacheLoadStrategy(new IFunc<String>()
		{
			@Override
			public String execute()
			{
				return SmartyApp.getInstance().getPodCacheFile();
			}
		}), new IFunc<String>()
		{
			@Override
			public String execute()
			{
				// Formats the picture-of-the-day date in the default locale's date style.
				return DateFormat.getDateInstance().format(SmartyApp.getInstance().getPodDate());
			}
		});
        mPod.setTitle(R.string.experience_pod);
		mRowPictureOfTheDay.setOnClickListener(createModClickHandler("Photo of the Day", getString(R.string.experience_pod_url)));

		// Both observers dispatch through the shared handler and only reload their row's bitmap;
		// onStart registers them.
		mGoProChannelObserver = new ImageContentObserver(mDialogHandler, mGoProChannel);
		mPodObserver = new ImageContentObserver(mDialogHandler, mPod);

		// Only the local media row is built here; initMediaRow delegates to initLocalMediaRow,
		// which assigns the mHomeScreenRowHelper that onResume reloads.
		initMediaRow(findViewById(R.id.wrapper_cloud_media));

		mSyncMod = new Bundle();
		mSyncMod.putBoolean("sync_mod", true);
		// The poll frequency is in seconds: 21600 / 3600 = 6 hours between periodic cloud syncs.
		ContentResolver.addPeriodicSync(mAccount, getString(R.string.provider_cloud_authority), mSyncMod, 21600L);


		Log.d("bug", "load camera history");
		// Loader id 1 is the camera history, and its result completes TASK_HISTORY_LOADED. The
		// poor-connection loader uses id 2, so the two never collide in the loader manager.
		getSupportLoaderManager().initLoader(1, null, mCameraHistoryCallbacks);
		SyncAdapter.addPeriodicSync(mAccount);

		
		// Missing keys default to false, so an absent flag never triggers a redirect.
		if (savedInstanceState != null)
		{
			mPodRedirect = savedInstanceState.getBoolean(REDIRECT_FLAG_POD, false);
			mGoProChannelRedirect = savedInstanceState.getBoolean(REDIRECT_FLAG_GOPRO_CHANNEL, false);
			mManuallySelectedWifi = savedInstanceState.getBoolean(MANUALLY_SELECTED_WIFI, false);
		}
		else
		{
			// only clean up when the activity is first created, not when it is
			// recreated after an orientation change (for instance)
			startService(FrameExtractorService.newCleanupAllRequest(this));
			startService(MediaClipService.newCleanupAllRequest(this));
		}

        
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d("bug", Build.MODEL + " | " + Build.MANUFACTURER);

		// Bitmaps are reloaded on each start because the observers are unregistered while stopped,
		// and provider changes in that time would otherwise be missed.
		mGoProChannel.loadBitmap();
		mPod.loadBitmap();
		// notifyForDescendants is true, so a change to any URI below these base URIs also triggers
		// a reload.
		getContentResolver().registerContentObserver(GoProColumns.PhotoOfTheDay.URI_POD, true, mPodObserver);
		getContentResolver().registerContentObserver(GoProColumns.VideoOfTheDay.URI_VOD, true, mGoProChannelObserver);
		// A manual sync on every start, alongside the six-hourly periodic one, using the same
		// sync_mod extras.
		SyncAdapter.manualSync(mAccount, mSyncMod);
		// Allowing state loss lets the internet-connection dialog be dismissed even after fragment
		// state may already have been saved.
		dismissDialogFragmentAllowStateLoss(DIALOG_TAG_CONNECTING_TO_INTERNET);
		// At most one redirect is handled per start, and its flag is cleared first so it does not
		// repeat. When both flags are set, the channel redirect stays pending for a later start.
		if (mPodRedirect)
		{
			mPodRedirect = false;
			performRedirect(getString(R.string.experience_pod_url));
		}
		else if (mGoProChannelRedirect)
		{
			mGoProChannelRedirect = false;
			performRedirect(getString(R.string.experience_gopro_channel_url));
		}
	}
	
	@Override
	protected void onGoProUserChangedWhilePaused(String newGoProUserId)
	{
		// Clearing now and setting mGoProUserUnchanged false makes onResume skip reloading the
		// row, so the placeholder shows instead of the previous user's image.
		clearCloudMediaRow();
		mGoProUserUnchanged = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(mGoProUserUnchanged){
			mHomeScreenRowHelper.loadBitmap();
		}
		mGoProUserUnchanged = true;

		// refresh once the thumbnail view has been laid out
		ImageView thumbView = (ImageView)findViewById(R.id.wrapper_cloud_media).findViewById(R.id.img_thumbnail);
		thumbView.post(new Runnable()
		{
			@Override
			public void run()
			{
				refreshCloudMediaRow();
			}
		});
	}

	@Override
	protected void onBootstrapComplete()
	{
		super.onBootstrapComplete();
		// The setting loader starts only after bootstrap, and is skipped when a helper has already
		// been built.
		if (mPoorConnectionSettingHelper == null)
		{
			getSupportLoaderManager().initLoader(2, null, mPoorConnectionSettingCallbacks);
		}
		mEnableCameraClick.taskCompleted(TASK_BOOSTRAP_COMPLETE);
	}

	/**
	 * True when at least one default-category activity resolves the intent.
	 */
	private boolean activityExists(Intent intent)
	{
		ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return info != null;
	}

	private void performRedirect(final String url)
	{
		// The browser opens only through ConfirmInternetAction, which is given this activity and
		// the shared handler; a fresh InternetRequest starts the chain.
		new ConfirmInternetAction(new IChainAction<InternetRequest>()
		{
			@Override
			public void doAction(InternetRequest item)
			{
				Log.d(ChainActionDecorator.TAG, "mod navigate action");
				Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browser);
			}
		}, null, this, mDialogHandler).doAction(new InternetRequest());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean(REDIRECT_FLAG_POD, mPodRedirect);
		outState.putBoolean(REDIRECT_FLAG_GOPRO_CHANNEL, mGoProChannelRedirect);
		outState.putBoolean(MANUALLY_SELECTED_WIFI, mManuallySelectedWifi);
		// The helper adds its own state only once it exists; before the setting loader delivers,
		// nothing is saved for it.
		if (mPoorConnectionSettingHelper != null)
		{
			mPoorConnectionSettingHelper.onSaveInstance(outState);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Mirrors the registration in onStart, so no reload is triggered while the activity is
		// stopped.
		getContentResolver().unregisterContentObserver(mPodObserver);
		getContentResolver().unregisterContentObserver(mGoProChannelObserver);
		mDialogHandler.removeCallbacksAndMessages(null);

	}
	
	@Override
	protected void enableActionBarUp() {

	}

	@Override
	protected boolean isActionBarHomeButtonEnabled()
	{
		return false;
	}

	@Override
	protected boolean shouldSupportNavigationDrawer() {
		return true;
	}

	private void initMediaRow(final View wrapper)
	{
		initLocalMediaRow(wrapper);
	};
	
	private void initCloudMediaRow(View wrapper)
	{
		ImageView thumbView = (ImageView)wrapper.findViewById(R.id.img_thumbnail);
		thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		mMediaThumbnailCache = new HomeScreenMediaThumbnailCache();
		mMediaThumbnailCacheObserver = new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				mHomeScreenRowHelper.loadBitmap();
			}
		};
		
		mHomeScreenRowHelper = new HomeScreenMediaWrapper(wrapper,
				R.drawable.default_grid,
				new HomeScreenMediaWrapper.BitmapStrategy() {
				  @Override
				  public Bitmap getBitmap() {
					return mMediaThumbnailCache.get();
				  }
				},
				new IFunc<String>() {
				  @Override
				  public String execute() {
					return "";
				  }
				});
		
		wrapper.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickNavigationDrawerItem(NavigationGroup.CloudMedia);
			}
		});
	}
	
	/**
	 * Builds the media row from a random app-roll item; clicking it opens the local media section
	 * of the navigation drawer.
	 */
	private void initLocalMediaRow(final View wrapper)
	{
		ImageView thumbView = (ImageView)wrapper.findViewById(R.id.img_thumbnail);
		thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		mHomeScreenRowHelper = new HomeScreenMediaWrapper(wrapper,
			R.drawable.default_grid,
			new HomeScreenMediaWrapper.BitmapStrategy() {
			  @Override
			  public Bitmap getBitmap() {
			
					Bitmap bitmap = null;
					
					// Each getBitmap call picks a fresh random item, so the row can show a
					// different thumbnail on every reload.
					final AppRollGateway appRoll = new AppRollGateway();
					int count = appRoll.getMediaCount(HomeActivity.this);
					// Math.random() is in [0,1), so the index lies in [0, count): with count 5 and
					// 0.73, 5 * 0.73 = 3.65 truncates to 3. With count 0 the index is 0, and a
					// null media leaves the bitmap null.
					int index = (int) (count * Math.random());
					AppRollMedia media = appRoll.getMediaAt(HomeActivity.this, index);
					if (media != null) {
					  // Videos and images use their own MediaStore thumbnail tables, both at
					  // MINI_KIND size and keyed by the media id.
					  if (media.isVideo()) {
						bitmap =
							MediaStore.Video.Thumbnails.getThumbnail(
								getContentResolver(), media.getId(), MediaStore.Video.Thumbnails.MINI_KIND, null);
					  } else {
						bitmap =
							MediaStore.Images.Thumbnails.getThumbnail(
								getContentResolver(), media.getId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
					  }
			
					  // A missing thumbnail is only logged with the remote thumbnail URI; null is
					  // still returned to the wrapper.
					  if (bitmap == null) {
						Log.d(TAG, "not found: " + media.getRemoteThumbnailUri().toString());
					  }
					}
					return bitmap;
			  }
			},
			new IFunc<String>() {
			  @Override
			  public String execute() {
				return "";
			  }
			});
		mHomeScreenRowHelper.setTitle(R.string.drawer_on_cloud);
		wrapper.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickNavigationDrawerItem(NavigationGroup.LocalMedia);
			}
		});
	}
	
	private void refreshCloudMediaRow()
	{
	}
	
	/**
	 * Drops the cached cloud thumbnail when a cache exists, then puts the placeholder grid image
	 * back into the row's thumbnail view.
	 */
	private void clearCloudMediaRow()
	{
		if (mMediaThumbnailCache != null)
		{
			mMediaThumbnailCache.clear();
		}
		
		((ImageView)findViewById(R.id.wrapper_cloud_media).findViewById(R.id.img_thumbnail)).setImageResource(R.drawable.default_grid);
	}
	
	private View.OnClickListener mShowCameraOnBoarding = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent onboardingIntent = new Intent(HomeActivity.this, DeviceOnboardingActivity.class);
			startActivity(onboardingIntent);
			overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
		}
	};
	
	private View.OnClickListener createModClickHandler(final String trackViewTag, final String url)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SmartyApp.getTracker().trackView(trackViewTag);
				Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browser);
			}
		};
	}
	
	private void hideManualConnectDialog()
	{
		// Looked up by tag, so nothing happens when the dialog is not showing.
		DialogFragment dialogFragment = (DialogFragment)getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_MANUAL_CONNECT);
		if (dialogFragment != null)
		{
			dialogFragment.dismiss();
		}
	}
	
	@Override
	public void onManualConnectionFinish()
	{
		hideManualConnectDialog();
	}
	
	/**
	 * Returns a strategy that decodes a file from the external cache directory, named by
	 * filePathStrategy and sampled for the row's size.
	 */
	private HomeScreenMediaWrapper.BitmapStrategy createCacheLoadStrategy(final IFunc<String> filePathStrategy)
	{
		return new HomeScreenMediaWrapper.BitmapStrategy()
		{
			
			@Override
			public Bitmap getBitmap()
			{
				Bitmap bitmap = null;
				String filename = filePathStrategy.execute();
				Log.d(TAG, "load thumb from: " + filename);
				// The name is resolved anew on every call, so a changed cache file name is picked
				// up on the next reload.
				File file = new File(SmartyApp.getInstance().getExternalCacheDir(), filename);
				FileInputStream fi = null;
				try
				{
					fi = new FileInputStream(file);
					// Both the channel and the picture-of-the-day strategies sample against the
					// channel row's width and height.
					bitmap = GPStreamUtil.decodeSampledBitmapFromDescriptor(fi.getFD(), mRowGoProChannel.getWidth(), mRowGoProChannel.getHeight());
				}
				catch (IOException e)
				{
				}
				finally
				{
					if (fi != null)
					{
						try
						{
							fi.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				// Null when the file is missing or cannot be read, since those IOExceptions are
				// swallowed above; close errors are ignored too.
				return bitmap;
			}
		};
	}
	
	/**
	 * Reloads one row's bitmap whenever its content URI changes; selfChange is ignored.
	 */
	private class ImageContentObserver extends ContentObserver
	{
		private HomeScreenMediaWrapper mView;
		
		public ImageContentObserver(Handler handler, HomeScreenMediaWrapper view)
		{
			super(handler);
			mView = view;
		}
		
		@Override
		public void onChange(boolean selfChange)
		{
			mView.loadBitmap();
		}
	}

	private LoaderManager.LoaderCallbacks<List<CameraHistoryInfo>> mCameraHistoryCallbacks = new LoaderManager.LoaderCallbacks<List<CameraHistoryInfo>>()
	{
		@Override
		public Loader<List<CameraHistoryInfo>> onCreateLoader(int i, Bundle bundle)
		{
			return new CameraHistoryLoader(HomeActivity.this, null);
		}
		
		@Override
		public void onLoadFinished(Loader<List<CameraHistoryInfo>> loader, List<CameraHistoryInfo> models)
		{
			// An empty history sets this false, so the remote button leads to onboarding; each
			// redelivery of the list updates it again.
			mHasHistoryData = models.size() > 0;
			mEnableCameraClick.taskCompleted(TASK_HISTORY_LOADED);
		}
		
		@Override
		public void onLoaderReset(Loader<List<CameraHistoryInfo>> loader)
		{
		}
	};
	
	private LoaderManager.LoaderCallbacks<List<PoorConnectionSetting>> mPoorConnectionSettingCallbacks = new LoaderManager.LoaderCallbacks<List<PoorConnectionSetting>>()
	{
		@Override
		public Loader<List<PoorConnectionSetting>> onCreateLoader(int i, Bundle bundle)
		{
			return new PoorConnectionSettingLoader(SmartyApp.getInstance());
		}
		
		@Override
		public void onLoadFinished(Loader<List<PoorConnectionSetting>> loader, List<PoorConnectionSetting> models)
		{
			// Only the first setting is used. With none, the helper stays null, yet the task is
			// still completed so the button is not held back.
			if (models.size() > 0)
			{
				mPoorConnectionSettingHelper = mPoorConnectionSettingHelperBuilder
					.setModel(models.get(0))
					.build();
			}
			mEnableCameraClick.taskCompleted(TASK_POOR_CONNECTION_SETTING_LOADED);
		}
		
		@Override
		public void onLoaderReset(Loader<List<PoorConnectionSetting>> loader)
		{
		}
	};
}
