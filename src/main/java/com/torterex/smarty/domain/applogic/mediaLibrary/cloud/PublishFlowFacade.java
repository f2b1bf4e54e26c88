/*
 * Drives publishing of one cloud media item. publish fetches the account's linking info in the
 * background, unless the cached copy already shows Google linked and a YouTube channel created,
 * and then hands it to startPublishingFlow. That method either opens the account wizard to link
 * Google or builds a chain of actions (confirmation dialog, optional channel check, post to
 * profile) and runs it. The host activity must forward onActivityResult and onResume, because a
 * return from the wizard only stores the result and the flow restarts in onResume. Each chain
 * action records itself in a shared singleton so dismissCurrentDialog can close the dialog that is
 * showing.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary.cloud;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.torterex.android.action.ChainActionDecorator;
import com.torterex.android.action.IChainAction;
import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaType;
import com.torterex.cloud.adapter.oauthService.OAuthServiceAdapter;
import com.torterex.cloud.adapter.oauthService.model.AccountLinkingInfo;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.GoProAccountWizardActivity;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.SimpleDialogFragment;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;

import java.lang.ref.WeakReference;

public class PublishFlowFacade  {
	private static final String TAG = PublishFlowFacade.class.getSimpleName();
	private SmartyActivityBase mActivity;
	private String mGoProUserId;
	private CloudMediaGateway mCloudMediaGateway;
	/**
	 * Local media id used to look the item up through the gateway; PublishAction is given the
	 * media's cloud id instead.
	 */
	private long mCloudMediaId;
	private PublishFlowCallbacks mPublishFlowCallbacks;
	/**
	 * Set by a successful wizard return in onActivityResult and cleared in onResume once the flow
	 * has been restarted.
	 */
	private boolean mReturnedFromLoginToGPlus;
	
	private static final int REQUEST_CODE_LOGIN_TO_GPLUS = 0;
	
	/**
	 * True when the wizard reported an existing YouTube channel, so the next startPublishingFlow
	 * posts at once with no dialogs; it is cleared after use so later publishes show the dialog
	 * again.
	 */
	private boolean mSkipToPublish;
	private GoProAccountLinkingInfoAsyncTask.AccountLinkingInfoCallbacks mAccountLinkingInfoCallbacks;
	/**
	 * Linking info built from the wizard result; only onResume reads it.
	 */
	private AccountLinkingInfo mAccountLinkingInfo;
	/**
	 * Last linking info passed to startPublishingFlow, kept so publish can skip the network fetch.
	 */
	private AccountLinkingInfo mInfo;
	
	public PublishFlowFacade(SmartyActivityBase activity, PublishFlowCallbacks callbacks) {
		mActivity = activity;
		mCloudMediaGateway = new CloudMediaGateway(activity);
		mPublishFlowCallbacks = callbacks;
		// Routes the background task's result back into startPublishingFlow on the main thread.
		mAccountLinkingInfoCallbacks = new GoProAccountLinkingInfoAsyncTask.AccountLinkingInfoCallbacks() {
			
			@Override
			public void onRetrievedAccountLinkingInfo(AccountLinkingInfo info) {
				startPublishingFlow(info);
			}
		};
	}
	
    /**
     * Chooses the YouTube message for playable types and the other message otherwise, then formats
     * in the type's display name; it uses the application instance as context, so no activity is
     * needed.
     */
    public static String getPublishingMessage(CloudMediaType cloudMediaType) {
    	int messageResId = cloudMediaType.isPlayable() ? R.string.media_will_be_published_to_youtube_and_gopro : R.string.media_will_be_published_to_gopro;
    	Context context = SmartyApp.getInstance();
    	return context.getString(messageResId, getCloudMediaTypeName(cloudMediaType, context));
    }
    
    /**
     * Photo, Burst, TimeLapse and Video map to localized strings; any other type falls back to its
     * enum name, which is not localized.
     */
    private static String getCloudMediaTypeName(CloudMediaType type, Context context) {
    	String name;
    	switch (type) {
    	case Photo:
    		name = context.getString(R.string.photo);
    		break;
    	case Burst:
    		name = context.getString(R.string.burst);
    		break;
    	case TimeLapse:
    		name = context.getString(R.string.timelapse);
    		break;
    	case Video:
    		name = context.getString(R.string.video);
    		break;
    	default:
    		name = type.toString();
    	}
    	return name;
    }
    
    /**
     * The user and media ids are stored first because the asynchronous path reads them later in
     * startPublishingFlow.
     */
    public void publish(String goProUserId, long cloudMediaId) {
    	mGoProUserId = goProUserId;
    	mCloudMediaId = cloudMediaId;
    	// A cached result is reused only when both links are present; a missing cache, or one
    	// lacking either link, triggers a fresh fetch.
    	if (mInfo == null || !mInfo.isGoogleLinked() || !mInfo.isYouTubeChannelCreated())
			new GoProAccountLinkingInfoAsyncTask(mActivity, mAccountLinkingInfoCallbacks, mGoProUserId).execute();
		else
	    	startPublishingFlow(mInfo);
    }
    
    /**
     * Closes a dialog only when the last action to run is a dialog action; a PublishAction or
     * BooleanAction as the current action leaves nothing to dismiss.
     */
    public void dismissCurrentDialog() {
    	IChainAction<PublishFlow> action = ChainActionManager.getInstance().getCurrentChainAction();
    	if (action != null && action instanceof Dismissable)
    		((Dismissable)action).dismiss();
    }
    
    /**
     * Caches the info and then takes one of three paths: open the wizard to link Google, post
     * directly when the wizard reported a channel, or show the confirmation dialog chain.
     */
    private void startPublishingFlow(AccountLinkingInfo info) {
    	mInfo = info;
    	CloudMedia cloudMedia = mCloudMediaGateway.getCloudMedia(mGoProUserId, mCloudMediaId);
    	boolean isPlayable = cloudMedia.getType().isPlayable();
    	// Only playable media needs a Google link, so non-playable media always goes to the dialog
    	// path even when unlinked.
    	if (isPlayable && !info.isGoogleLinked()) {
    		Intent intent = new Intent(mActivity, GoProAccountWizardActivity.class);
            intent.putExtra("startScreen", "link_with_youtube");
            mActivity.startActivityForResult(intent, REQUEST_CODE_LOGIN_TO_GPLUS);
    	} else {
    		PublishAction publishAction = new PublishAction(mActivity, mGoProUserId, cloudMedia.getCloudId(), mPublishFlowCallbacks);
    		// Defaults to publishing right after the dialog; for playable media this is replaced
    		// by the channel check below.
    		IChainAction<PublishFlow> publishOptionsAction = publishAction;
			if (mSkipToPublish) {
	    		publishAction.doAction(new PublishFlow());
	    		mSkipToPublish = false;
	    	}
			else {
				// For playable media, BooleanAction gets publishAction as successor and the
				// create-channel dialog as its alternative, and the stored channel flag picks
				// which runs; that dialog's successor opens the channel creation page.
				if (isPlayable) {
					CreateYouTubeChannelAction createYouTubeChannelAction = new CreateYouTubeChannelAction(mActivity);
					CreateYouTubeChannelDialogAction createYouTubeChannelDialogAction = new CreateYouTubeChannelDialogAction(createYouTubeChannelAction, null, mActivity, mActivity.getSupportFragmentManager());
					publishOptionsAction = new BooleanAction(publishAction, createYouTubeChannelDialogAction, info.isYouTubeChannelCreated());
				}
				
				// The confirmation dialog is always the first step of this path, with no cancel
				// action.
				PublishDialogAction publishDialogAction = new PublishDialogAction(publishOptionsAction, null, mActivity, mActivity.getSupportFragmentManager(), cloudMedia.getType());
				publishDialogAction.doAction(new PublishFlow());
	    	}
    	}
    }
	
	/**
	 * Only records the wizard result and leaves the flow to restart in onResume; a result other
	 * than OK sets nothing, so the flow stops there.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_LOGIN_TO_GPLUS) {
			if (resultCode == Activity.RESULT_OK) {		
				// The wizard returns its answer inside a nested bundle under "result_bundle".
				boolean hasYoutubeChannel = data.getBundleExtra("result_bundle").getBoolean("has_youtube_channel");
				mSkipToPublish = hasYoutubeChannel;
				// A successful return means Google is now linked, so the first flag is always true
				// here.
				mAccountLinkingInfo = new AccountLinkingInfo(true, hasYoutubeChannel);
				mReturnedFromLoginToGPlus = true;
			}
		} 
	}
	
	public void onResume() {
		if (mReturnedFromLoginToGPlus) {
			startPublishingFlow(mAccountLinkingInfo);
			mReturnedFromLoginToGPlus = false;
		}
	}
	
	/**
	 * Fetches the account's linking info off the main thread through an OAuth-authorized call,
	 * then reports it on the main thread.
	 */
	private static class GoProAccountLinkingInfoAsyncTask extends AsyncTask<Void, Void, AccountLinkingInfo> {

		/**
		 * The context is held weakly so a finished activity is not kept alive by a running task.
		 */
		private WeakReference<Context> mContextWeakReference;
		private AccountLinkingInfoCallbacks mAccountLinkingInfoCallbacks;
		private String mGoProUserId;

		public GoProAccountLinkingInfoAsyncTask(Context context, AccountLinkingInfoCallbacks callbacks, String mGoProUserId) {
			mContextWeakReference = new WeakReference<Context>(context);
			mAccountLinkingInfoCallbacks = callbacks;
			this.mGoProUserId = mGoProUserId;
		}
		@Override
		protected AccountLinkingInfo doInBackground(Void... params) {
			
			Account account;
			CloudResponse<AccountLinkingInfo> response = null;
			Context context = mContextWeakReference.get();
			if (context != null) {
				OauthHandler oauthHandler = new OauthHandler(context);
				AccountManagerHelper helper = new AccountManagerHelper(context);
				account = helper.getAccount(mGoProUserId);
				
				// The handler supplies an access token to the command, which builds an adapter
				// with it and requests the link info for this user.
				response = oauthHandler.send(account, new OauthHandler.RestCommand<CloudResponse<AccountLinkingInfo>>() {
					
					@Override
					public CloudResponse<AccountLinkingInfo> send(String accessToken) throws UnauthorizedException {
			        	 OAuthServiceAdapter oauthAdapter = new OAuthServiceAdapter(accessToken);
			        	 return oauthAdapter.getAccountLinkInfo(mGoProUserId);
					}
				});
			}
			// When the context has been collected no request is made, and the fallback of not
			// linked and no channel is returned; otherwise the first entry of the response data is
			// used.
			return (response != null) ? response.getData().get(0) : new AccountLinkingInfo(false, false);
		}
		
		@Override
		protected void onPostExecute(AccountLinkingInfo info) {
			if (mAccountLinkingInfoCallbacks != null)
				mAccountLinkingInfoCallbacks.onRetrievedAccountLinkingInfo(info);
		}
		
		public static interface AccountLinkingInfoCallbacks {
			public void onRetrievedAccountLinkingInfo(AccountLinkingInfo info);
		}
	}
	
	/**
	 * Shows the publishing message as a dialog; OK hands control to the decorator's callback and
	 * so on to the next action in the chain.
	 */
	public static class PublishDialogAction extends ChainActionDecorator<PublishFlow> implements Dismissable {
		private static final String TAG_DIALOG = "publish_dialog";
		private WeakReference<Context> mContextWeakReference;
		private FragmentManager mFragmentManager;
		private CloudMediaType mCloudMediaType;

		
		public PublishDialogAction(IChainAction<PublishFlow> successor, IChainAction<PublishFlow> onCancel, Context context, FragmentManager fragmentManager, CloudMediaType cloudMediaType) {
			super(successor, onCancel);
			mCloudMediaType = cloudMediaType;
			mContextWeakReference = new WeakReference<Context>(context);
			mFragmentManager = fragmentManager;
		}
		
		@Override
		protected void actionHelper(final PublishFlow item, final BubbleActionCallback callback) {
			// Registered before the dialog is shown, so dismissCurrentDialog can find it while the
			// dialog is up.
			ChainActionManager.getInstance().setCurrentChainAction(this);
			final Context context = mContextWeakReference.get();
			if (context != null) {
				// The same message text as getPublishingMessage, with an OK button only.
				SimpleDialogFragment frag = SimpleDialogFragment.newInstance(getPublishingMessage(mCloudMediaType), null, context.getString(android.R.string.ok));
		    	frag.setOnOkClick(new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onComplete(mContextWeakReference != null);
					}
				}); 
		    	// Shown under TAG_DIALOG so dismiss can look the fragment up again by that tag.
		    	frag.show(mFragmentManager, TAG_DIALOG);
			}
		}
		@Override
		public void dismiss() {
			Fragment fragment = mFragmentManager.findFragmentByTag(TAG_DIALOG);
			if (fragment != null) {
				DialogFragment frag = (DialogFragment)fragment;
				frag.dismiss();
			}
		}
	}
	
	/**
	 * Tells the user to create a YouTube channel; OK moves on to the successor, which opens the
	 * channel creation page.
	 */
	private static class CreateYouTubeChannelDialogAction extends ChainActionDecorator<PublishFlow> implements Dismissable {
		private WeakReference<Context> mContextWeakReference;
		private FragmentManager mFragmentManager;	
		public CreateYouTubeChannelDialogAction(IChainAction<PublishFlow> successor, IChainAction<PublishFlow> onCancel, Context context, FragmentManager fragmentManager) {
			super(successor, onCancel);
			mContextWeakReference = new WeakReference<Context>(context);
			mFragmentManager = fragmentManager;
		}
		@Override
		public void dismiss() {
			// Must use the same tag as the show call in actionHelper, or the dialog will not be
			// found.
			Fragment fragment = mFragmentManager.findFragmentByTag("dialog");
			if (fragment != null) {
				DialogFragment frag = (DialogFragment)fragment;
				frag.dismiss();
			}
			
		}
		@Override
		protected void actionHelper(PublishFlow item, final BubbleActionCallback callback) {
			ChainActionManager.getInstance().setCurrentChainAction(this);
			Context context = mContextWeakReference.get();
			if (context != null) {
				SimpleDialogFragment frag = SimpleDialogFragment.newInstance(context.getString(R.string.create_youtube_channel_to_publish_media), context.getString(android.R.string.ok));
		    	frag.setOnOkClick(new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Always reports true, so the decorator continues with its successor.
						callback.onComplete(true);
					}
				}); 
		    	frag.show(mFragmentManager, "dialog");
			}				
		}
	}
	
	/**
	 * Last step of the channel branch: it opens the channel creation page in a viewer and calls
	 * nothing further, so publishing does not happen on this path.
	 */
	private static class CreateYouTubeChannelAction implements IChainAction<PublishFlow> {
		private WeakReference<Context> mContextWeakReference;
		
		public CreateYouTubeChannelAction(Context context) {
			mContextWeakReference = new WeakReference<Context>(context);
		}
		@Override
		public void doAction(PublishFlow item) {
			ChainActionManager.getInstance().setCurrentChainAction(this);
			Context context = mContextWeakReference.get();
			if (context != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.youtube.com/create_channel"));
				context.startActivity(intent);
			}
		}		
	}
	
	/**
	 * Posts the media to the user's profile in the background and then tells the flow callbacks
	 * that publishing has started.
	 */
	private static class PublishAction implements IChainAction<PublishFlow> {
		private WeakReference<Context> mContextWeakReference;
		private String mGoProUserId;
		private long mCloudMediaId;
		/**
		 * Weak reference, so the caller must keep the callbacks reachable elsewhere or the
		 * notification is skipped.
		 */
		private WeakReference<PublishFlowCallbacks> mFlowCallbacksWeakReference;
		
		public PublishAction(Context context, String goProUserId, long cloudMediaId, PublishFlowCallbacks callbacks) {
			mGoProUserId = goProUserId;
			mContextWeakReference = new WeakReference<Context>(context);
			mCloudMediaId = cloudMediaId;
			mFlowCallbacksWeakReference = new WeakReference<PublishFlowCallbacks>(callbacks);
		}
		
		@Override
		public void doAction(PublishFlow item) {
			ChainActionManager.getInstance().setCurrentChainAction(this);
			// The network post runs off the main thread; onPostExecute then runs on the main
			// thread.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					Context context = mContextWeakReference.get();
					// If the context has been collected the post is skipped, but onPostExecute
					// still notifies the callbacks.
					if (context != null) {
						CloudMediaGateway gateway = new CloudMediaGateway(context);
						gateway.postMediaToProfile(mGoProUserId, mCloudMediaId);
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					PublishFlowCallbacks callbacks = mFlowCallbacksWeakReference.get();
					if (callbacks != null)
						callbacks.publishing();
				}
				
			}.execute();
			
		}
	}
	
	/**
	 * Empty marker type carried through the chain; no action reads any data from it.
	 */
	private static class PublishFlow {}
	
	/**
	 * Process-wide holder for the action that most recently ran.
	 */
	private static class ChainActionManager <PublishFlow>{
		private static class Holder {
			/**
			 * The nested holder class creates the instance the first time getInstance is called.
			 */
			private static final ChainActionManager INSTANCE = new ChainActionManager();
		}
		
		/**
		 * Holds a strong reference, so the last action and whatever it references stay alive until
		 * another action replaces it.
		 */
		private IChainAction<PublishFlow> mCurrentChainAction; 
		public static ChainActionManager getInstance() {
			return Holder.INSTANCE;
		}
		
		public void setCurrentChainAction(IChainAction<PublishFlow> currentChainAction) {
			mCurrentChainAction = currentChainAction;
		}
		
		public IChainAction<PublishFlow> getCurrentChainAction() {
			return mCurrentChainAction;
		}		
	}
	
	/**
	 * Makes no decision itself: it passes a fixed answer, given at construction, to the
	 * decorator's callback, and that answer selects the branch.
	 */
	private static class BooleanAction extends ChainActionDecorator<PublishFlow> {
		private boolean mAnswer;
		
		public BooleanAction(IChainAction<PublishFlow> successor, IChainAction<PublishFlow> onCancel, boolean answer) {
			super(successor, onCancel);
			mAnswer = answer;
		}
		
		@Override
		protected void actionHelper(PublishFlow item, BubbleActionCallback callback) {
			ChainActionManager.getInstance().setCurrentChainAction(this);
			callback.onComplete(mAnswer);
		}
	}
	private static interface Dismissable {
		public void dismiss();
	}
	
	public static interface PublishFlowCallbacks {
		public void publishing();
	}
}
