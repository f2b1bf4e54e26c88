/*
 * Provides a shared base for the app's activities, switched per subclass through the overridable
 * hooks shouldSupportNavigationDrawer, shouldSupportCustomFragmentBackStack and
 * shouldIncludeToolbarByViewStub. onCreate picks a base layout, and setContentView later inflates
 * the subclass layout into that layout's ViewStub. Right after that inflation it loads the
 * fragment named in the intent and builds the navigation drawer adapter. Fragments go through
 * replaceFragmentInContainer onto either the framework back stack or a custom FragmentBackStack,
 * and one listener finishes the activity when that stack empties. Dialogs requested while the
 * activity is not resumed are queued by tag and replayed in onResume. The user id, current
 * fragment tag and listener flag survive recreation through the saved-state bundle.
 */
package com.torterex.smarty.activity.base;

import android.accounts.OnAccountsUpdateListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.CameraListActivity;
import com.torterex.smarty.activity.CustomerSupportActivity;
import com.torterex.smarty.activity.ICastManagerProvider;
import com.torterex.smarty.activity.MediaLibraryListActivity;
import com.torterex.smarty.activity.SmartyPreferences;
import com.torterex.smarty.activity.fragment.FragmentBackStack;
import com.torterex.smarty.activity.fragment.TextBlockAlertFragment;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.analytics.GATracker;
import com.torterex.smarty.domain.applogic.ActivityNameDictionary;
import com.torterex.smarty.domain.applogic.FileStoreGateway;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionType;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Abstract base activity that also supplies the cast manager to callers through
 * ICastManagerProvider. Subclasses must implement onGoProUserChangedWhilePaused. They opt into the
 * drawer, the custom back stack and the stub toolbar by overriding the should* hooks near the end
 * of the class.
 */
public abstract class SmartyActivityBase extends ActionBarActivity implements ICastManagerProvider {
    public static final String TAG = SmartyActivityBase.class.getSimpleName();
    public static final String EXTRA_CAMERA_GUID = "camera_guid";
    public static final String EXTRA_KEY_FORCE_FRAGMENT_RELOAD = "extra_key_force_fragment_reload";
    public static final String EXTRA_KEY_FOR_FRAGMENT_TO_ADD = "extra_key_for_fragment_to_add";
    public static final String EXTRA_KEY_HEIRARCHY_LEVEL = "extra_key_heirarchy_level";
    /**
     * Bundle keys for this class's own saved state, which onSaveInstanceState writes and onCreate
     * reads back.
     */
    private static final String KEY_GOPRO_USER = "key_gopro_user";
    private static final String KEY_CURRENT_NAVIGATE_TAG = "current_navigation_tag";
    private static final String KEY_LISTENING_TO_BACKSTACK = "key_listening_to_backstack";

    /**
     * One dictionary is shared by all instances. onStart uses it to turn the runtime class into
     * the screen name sent to the tracker.
     */
    private static final ActivityNameDictionary mNameLookup = new ActivityNameDictionary();

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so setRefreshActionItemState
     * does nothing before then.
     */
    protected Menu mMenu;
    protected GATracker mTracker;
    /**
     * Read back from the saved bundle when recreating; on a fresh create it comes from the
     * application's current user.
     */
    protected String mGoProUserId;
    /**
     * Created in onCreate only when shouldSupportCustomFragmentBackStack returns true, and stays
     * null otherwise, so callers check that hook before touching it.
     */
    protected FragmentBackStack mBackstack;
    /**
     * Set once loadFragment has installed onBackStackChangedListener. It is saved across
     * recreation so onStart can reinstall the listener that onStop removes.
     */
    private boolean mListeningToBackstack = false;
    /**
     * An empty string means no fragment has been loaded yet. loadFragment compares against it to
     * skip reloading the fragment already shown.
     */
    private String mCurrentFragmentTag = "";
    private Context mDarkThemeContext;
    /**
     * True only between onResume and onPause; showDialog queues requests while it is false.
     */
    private boolean mIsResumed;
    /**
     * Keyed by dialog tag, so a later request for the same tag replaces the earlier command. A
     * LinkedHashMap keeps the key's first insertion position, and onResume replays commands in
     * that order.
     */
    private LinkedHashMap<String, QueuedDialogCommand> mQueuedDialogCommands = new LinkedHashMap<String, QueuedDialogCommand>();
    private ActionBarDrawerToggle mDrawerToggle;
    private ExpandableListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private Spinner mAccountsSpinner;
    private ArrayList<String> mAccountNames;
    /**
     * Holds the menu item visibilities recorded while the drawer hides every item; created anew in
     * each onCreateOptionsMenu when the drawer is supported.
     */
    private MenuVisibilityState mMenuVisibilityState;
    private AccountManagerHelper mAccountManagerHelper;
    private NavigationDrawerAdapter mNaviationDrawerAdapter;
    private OnAccountsUpdateListener mAccountsUpdateListener;
    protected VideoCastManager mCastManager;

    /**
     * Finishes the activity once the active stack is empty: the framework stack with zero entries,
     * or the custom stack reporting isEmpty. Any other change only closes the drawer. For example,
     * with the custom stack, popping the last entry makes isEmpty true and the activity finishes.
     */
    protected final FragmentManager.OnBackStackChangedListener onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        public void onBackStackChanged() {
            boolean useCustomFragmentManager = shouldSupportCustomFragmentBackStack();

            if ((!useCustomFragmentManager && getSupportFragmentManager().getBackStackEntryCount() == 0)
                    || (useCustomFragmentManager && mBackstack != null && mBackstack.isEmpty())) {
                SmartyActivityBase.this.finish();
            } else if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks the base layout. The subclass layout is placed later into the stub this layout
        // provides (see setContentView). If both hooks return false, no base layout is set and
        // setContentView falls back to the plain behaviour.
        if (shouldSupportNavigationDrawer()) {
            super.setContentView(R.layout.drawer);
        } else if (shouldIncludeToolbarByViewStub()) {
            super.setContentView(R.layout.include_toolbar_layout);
        }

        mTracker = SmartyApp.getTracker();

        // The flag must be restored here, before onStart reads it to decide whether to reinstall
        // the listener.
        if (savedInstanceState != null) {
            mListeningToBackstack = savedInstanceState.getBoolean(KEY_LISTENING_TO_BACKSTACK, false);
        }

        // Fetched here and again in onResume, so getCastManager returns the manager from the
        // latest resume.
        mCastManager = SmartyApp.getVideoCastManager(this);

        // The custom stack is rebuilt from the saved bundle. Its listener is attached at once so
        // that emptying it finishes the activity.
        if (shouldSupportCustomFragmentBackStack()) {
            mBackstack = new FragmentBackStack(getSupportFragmentManager(), savedInstanceState);
            mBackstack.setOnBackStackChangedListener(onBackStackChangedListener);
        }

        // The views are looked up right after R.layout.drawer was set above, so the drawer ids
        // must exist in that layout.
        if (shouldSupportNavigationDrawer()) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerList = (ExpandableListView) findViewById(R.id.navigation_drawer_listview);

            // set a custom shadow that overlays the main content when the
            // drawer opens
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            // ActionBarDrawerToggle ties together the the proper
            // interactions
            // between the sliding drawer and the action bar app icon
            mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
            mDrawerLayout, /* DrawerLayout object */
            R.drawable.action_menuhamburger, /*
                                              * nav drawer image to replace
                                              * 'Up' caret
                                              */
            R.string.drawer_open, /* "open drawer" description for accessibility */
            R.string.drawer_close /* "close drawer" description for accessibility */
            ) {
                @Override
                public void onDrawerClosed(View view) {
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }
            };

            // Synced here and again in onPostCreate, once the drawer's restored open or closed
            // state is known.
            mDrawerToggle.syncState();
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerToggle.setDrawerIndicatorEnabled(true);

            // Clicks map to the item's NavigationGroup through the adapter. Returning false when
            // no item is found lets the list apply its default click handling.
            mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    DrawerMenuItem clicked = mNaviationDrawerAdapter.getGroup(groupPosition);
                    return clicked == null ? false : onClickNavigationDrawerItem(clicked.getId());
                }
            });

            mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                        long id) {
                    DrawerMenuItem clicked = mNaviationDrawerAdapter.getChild(groupPosition, childPosition);
                    return clicked == null ? false : onClickNavigationDrawerItem(clicked.getId());
                }
            });

            // Exists only for drawer activities. onStart and onStop check it for null before
            // touching account listeners.
            mAccountManagerHelper = new AccountManagerHelper(this);
        }

        // Saved values win over the application's state. The application's current user is read
        // only on a fresh create, when there is no bundle.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_GOPRO_USER)) {
                mGoProUserId = savedInstanceState.getString(KEY_GOPRO_USER);
            }

            if (savedInstanceState.containsKey(KEY_CURRENT_NAVIGATE_TAG)) {
                mCurrentFragmentTag = savedInstanceState.getString(KEY_CURRENT_NAVIGATE_TAG);
            }
        } else {
            mGoProUserId = SmartyApp.getInstance().getCurrentGoProUser();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (shouldSupportNavigationDrawer()) {
            // Sync the toggle state after onRestoreInstanceState has
            // occurred.
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the custom stack from the bundle before the framework restores its own state.
        // It is gated on the drawer hook, which is also the default answer of the custom back
        // stack hook.
        if (shouldSupportNavigationDrawer()) {
            mBackstack.restoreState(getSupportFragmentManager(), savedInstanceState);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so layouts inflated by this activity honour the fontPath
        // attribute for custom fonts.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The application-wide flag makes the support-data bootstrap run once per process.
        // onBootstrapComplete is still called on every start, whether or not this call did the
        // bootstrap.
        if (SmartyApp.getInstance().isBootstrapFinished() == false) {
            FileStoreGateway gateway = new FileStoreGateway(this);
            gateway.bootstrapCustomerSupportData();
            SmartyApp.getInstance().setBootstrapFinished(true);

        }
        onBootstrapComplete();
        // Registers this activity as top using getActivityKey, which is the local class name
        // unless a subclass overrides it.
        SmartyApp.getInstance().setTopActivity(getActivityKey());
        // The lookup uses the runtime class, so each subclass reports its own screen name.
        mTracker.trackView(mNameLookup.getName(this.getClass()));

        // Registers only when both the helper and a listener exist; onStop removes the same
        // listener.
        if (mAccountManagerHelper != null && mAccountsUpdateListener != null) {
            mAccountManagerHelper.addOnAccountsUpdatedListener(mAccountsUpdateListener, null, false);
        }

        // onStop always removes the listener from the FragmentManager, so it is reinstalled here
        // when a fragment was loaded. The remove before add in the framework case keeps it from
        // being registered twice.
        if (mListeningToBackstack) {
            if (shouldSupportCustomFragmentBackStack()) {
                mBackstack.setOnBackStackChangedListener(onBackStackChangedListener);
            } else {
                FragmentManager mgr = getSupportFragmentManager();
                mgr.removeOnBackStackChangedListener(onBackStackChangedListener);
                mgr.addOnBackStackChangedListener(onBackStackChangedListener);
            }
        }

        // Analytics dispatch is started per activity here and stopped in onStop.
        AnalyticsDispatcher.getInstance().start(this);
    }

    /**
     * Hook called on every onStart after the one-time bootstrap check; empty by default.
     */
    protected void onBootstrapComplete() {};

    /**
     * mIsResumed must be set before the replay loop runs, because showDialog queues again while
     * the flag is false.
     */
    protected void onResume() {
        super.onResume();
        mIsResumed = true;

        // show any queued dialogs
        for (String currentKey : new ArrayList<String>(mQueuedDialogCommands.keySet())) {
            QueuedDialogCommand current = mQueuedDialogCommands.get(currentKey);
            showDialog(current.tag, current.factory, current.dismissIfAlreadyShowing);
        }

        if (shouldSupportNavigationDrawer()) {
            populateAccountsSpinner();
        }

        mCastManager = SmartyApp.getVideoCastManager(this);
        if (shouldSupportCustomFragmentBackStack()) {
            // Rebinds the custom stack to the current fragment manager, passing no bundle.
            mBackstack.restoreState(getSupportFragmentManager(), null);
        }
    }

    /**
     * Key passed to the application's setTopActivity in onStart; subclasses may override it.
     */
    protected String getActivityKey() {
        return getLocalClassName();
    }

    protected String getCurrentFragmentTag() {
        return mCurrentFragmentTag;
    }

    /**
     * Has an effect only when isActionBarEnabled returns true, which is the default.
     */
    protected void enableActionBarUp() {
        if (isActionBarEnabled()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected boolean isActionBarEnabled() {
        return true;
    }

    /**
     * When true, the home button in the action bar is routed to onBackPressed by
     * onOptionsItemSelected.
     */
    protected boolean isActionBarHomeButtonEnabled() {
        return true;
    }

    protected void onPause() {
        mIsResumed = false;
        super.onPause();
    }

    /**
     * Every subclass must implement this callback, which receives the new user identifier.
     */
    protected abstract void onGoProUserChangedWhilePaused(String newUser);

    /**
     * Writes the listener flag, the custom stack tied to fragment_container, the current tag
     * (drawer activities only) and the user id. onCreate and onRestoreInstanceState read these
     * back.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_LISTENING_TO_BACKSTACK, mListeningToBackstack);

        if (shouldSupportCustomFragmentBackStack()) {
            mBackstack.saveState(getSupportFragmentManager(), outState, R.id.fragment_container);
        }

        if (shouldSupportNavigationDrawer()) {
            outState.putString(KEY_CURRENT_NAVIGATE_TAG, mCurrentFragmentTag);
        }
        outState.putString(KEY_GOPRO_USER, mGoProUserId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        // Removed without any condition; onStart adds it again when mListeningToBackstack is set.
        getSupportFragmentManager().removeOnBackStackChangedListener(onBackStackChangedListener);

        if (mAccountManagerHelper != null && mAccountsUpdateListener != null) {
            mAccountManagerHelper.removeOnAccountsUpdatedListener(mAccountsUpdateListener);
        }

        AnalyticsDispatcher.getInstance().stop(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {

        // An open drawer takes the back press and closes, with no navigation.
        if (shouldSupportNavigationDrawer() && mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            // when pressing back we delegate to the default unless
            // there is a fragment left, then we allow the last fragment
            // to handle onBackPressed
            if (shouldSupportCustomFragmentBackStack() && !mBackstack.isEmpty()) {
                // Pops the top entry. If the stack then still has entries, the popped fragment is
                // removed and the new top is shown again with addToBackStack false, so it is not
                // pushed a second time. Example: stack [A, B] → pop B, peek A, tag becomes A, A
                // replaces B. With [A] the pop empties the stack and the default back handling
                // runs.
                Pair<String, Fragment> pair = mBackstack.pop();
                if (!mBackstack.isEmpty()) {
                    // Remove the current fragment
                    FragmentManager mgr = getSupportFragmentManager();
                    mgr.beginTransaction().remove(pair.second).commit();
                    // Applies the removal synchronously so the tag lookup below sees the updated
                    // fragment manager.
                    mgr.executePendingTransactions();

                    // Set the current fragment to one higher in the
                    // backstack
                    pair = mBackstack.peek();
                    mCurrentFragmentTag = pair.first;

                    // Replace the current fragment in the container with
                    // the previous fragment
                    Fragment fragment = mgr.findFragmentByTag(pair.first);
                    if (fragment != null) {
                        mgr.beginTransaction().remove(pair.second).commit();
                        mgr.executePendingTransactions();
                    }
                    replaceFragmentInContainer(R.id.fragment_container, pair.second, pair.first, false);
                    // Runs the queued replace now instead of on a later frame.
                    mgr.executePendingTransactions();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Drawer activities finish with no exit animation, matching the zero transition used when they
     * are started from the drawer.
     */
    public void finish() {
        super.finish();
        if (shouldSupportNavigationDrawer()) {
            overridePendingTransition(0, 0);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retValue = false;

        // OR-ing into a false start gives the same result as a plain assignment from the
        // superclass call.
        retValue |= super.onCreateOptionsMenu(menu);

        if (shouldSupportNavigationDrawer()) {
            mMenuVisibilityState = new MenuVisibilityState();
        }

        this.mMenu = menu;

        return retValue;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The drawer toggle invalidates the menu on each open and close, so this runs on every
        // change. An open drawer records visibilities and then hides every item; a closed drawer
        // puts the recorded visibilities back.
        if (shouldSupportNavigationDrawer()) {
            boolean drawerOpen = mDrawerLayout.isDrawerOpen(Gravity.START);
            if (drawerOpen) {
                // hide all menu items
                mMenuVisibilityState.set(menu);

                int size = menu.size();
                for (int i = 0; i < size; i++) {
                    menu.getItem(i).setVisible(false);
                }
            } else {
                // Does nothing when nothing was recorded, such as on the first prepare with the
                // drawer closed.
                mMenuVisibilityState.restore(menu);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Passes straight through to the superclass.
     */
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so the empty drawer-toggle branch below still reports the event as
        // handled.
        boolean handled = true;

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (shouldSupportNavigationDrawer() && mDrawerToggle.onOptionsItemSelected(item)) {

        } else if (item.getItemId() == android.R.id.home && isActionBarHomeButtonEnabled()) {
            // when pressing the home button
            onBackPressed();
        } else {
            // Handle your other action bar items...
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Groups flagged isSaveSelection (Home, CloudMedia, LocalMedia) move the drawer highlight.
     * Shop, Support and Settings open screens without changing it. The method returns false when
     * no adapter is set yet, or when no intent was built.
     */
    protected boolean onClickNavigationDrawerItem(NavigationGroup group) {
        boolean handled = false;
        if (mNaviationDrawerAdapter == null) {
            return handled;
        }
        if (group.isSaveSelection()) {
            mNaviationDrawerAdapter.setSelectedGroup(group);
            mNaviationDrawerAdapter.notifyDataSetChanged();
        }

        Intent intent = null;
        switch (group) {
            case Home:
                // Relaunches the app's launcher activity. CLEAR_TOP drops activities above an
                // existing instance of it.
                intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case CloudMedia:
                // Both media entries start the library activity through a single-top intent. The
                // intent carries the fragment key that loadFragment reads and the hierarchy level.
                intent = getIntentForStartingActivityWithFragment(MediaLibraryListActivity.class,
                        CloudMediaCollectionType.ALL_MEDIA.getKey(), MediaLibraryListActivity.HIERARCHY_LEVEL_ALL);
                break;
            case LocalMedia:
                intent = getIntentForStartingActivityWithFragment(MediaLibraryListActivity.class,
                        MediaLibraryListActivity.TAG_FRAGMENT_GOPRO_ALBUM, MediaLibraryListActivity.HIERARCHY_LEVEL_ALL);
                break;
            case Shop:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_shopping)));
                mTracker.trackEvent("App", "Shopping", "Online", 0L);
                break;
            case Support:
                intent = new Intent(this, CustomerSupportActivity.class);
                mTracker.trackEvent("App", "App settings", "Support", 0L);
                break;
            case Settings:
                intent = new Intent(this, SmartyPreferences.class);
                break;
            default:
                break;
        }

        if (intent != null) {
            // Starts with no transition animation and closes the drawer, then reports the click as
            // handled.
            startActivity(intent);
            overridePendingTransition(0, 0);
            mDrawerLayout.closeDrawer(Gravity.START);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (shouldSupportNavigationDrawer()) {
            // Lets the toggle resize its indicator when the configuration changes.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public VideoCastManager getCastManager() {
        return mCastManager;
    }

    /**
     * Snapshot of menu item visibilities, keyed by item id. It is taken when the drawer opens and
     * all items are hidden, and put back when the drawer closes.
     */
    private static class MenuVisibilityState {

        /**
         * Map from menu item ID to visibility.
         */
        private Map<Integer, Boolean> state = new HashMap<Integer, Boolean>();

        @SuppressLint("UseSparseArrays")
        public MenuVisibilityState() {

        }

        /**
         * Assumes this is called only once per Menu. If the same menu is set a second time, the item visibilities will
         * not be recorded.
         */
        public void set(Menu menu) {
            // Only ids not yet recorded are stored. Prepare calls that follow while the drawer
            // stays open see items already hidden, and must not overwrite the original value.
            // Example: item X visible → true recorded; next call sees X hidden, key exists, true
            // kept.
            int size = menu.size();
            for (int i = 0; i < size; i++) {
                MenuItem item = menu.getItem(i);
                int itemId = item.getItemId();
                if (!state.containsKey(itemId)) {
                    state.put(itemId, item.isVisible());
                }
            }
        }

        public void restore(Menu menu) {
            // After restoring, the map is cleared so the next opening takes a fresh snapshot.
            // Items added after the snapshot keep whatever visibility they have.
            if (state.size() > 0) {
                int size = menu.size();
                for (int i = 0; i < size; i++) {
                    MenuItem item = menu.getItem(i);
                    int itemId = item.getItemId();
                    if (state.containsKey(itemId)) {
                        Boolean wasVisible = state.get(itemId);
                        item.setVisible(wasVisible);
                    }
                }
                state.clear();
            }
        }
    }

    private void populateAccountsSpinner() {
    }

    /**
     * Builds five top-level groups, each with an empty child list at the same index, since the
     * adapter reads children by group position. The highlighted group depends on the activity type
     * and the current fragment tag.
     */
    private NavigationDrawerAdapter populateAndGetNavigationDrawerAdapter() {
        ArrayList<DrawerMenuItem> groups = new ArrayList<DrawerMenuItem>();
        ArrayList<ArrayList<DrawerMenuItem>> children = new ArrayList<ArrayList<DrawerMenuItem>>();

        DrawerMenuItem home = new DrawerMenuItem.Builder(NavigationGroup.Home).setTitle(getString(R.string.drawer_home))
                .setImageId(R.drawable.drawer_home).setActiveImageId(R.drawable.drawer_home_active).build();
        groups.add(home);
        children.add(new ArrayList<DrawerMenuItem>());

        DrawerMenuItem cloudMedia = new DrawerMenuItem.Builder(NavigationGroup.CloudMedia)
                .setTitle(getString(R.string.drawer_on_cloud)).setImageId(R.drawable.drawer_my_media)
                .setActiveImageId(R.drawable.drawer_my_media_active).build();
        groups.add(cloudMedia);
        children.add(new ArrayList<DrawerMenuItem>());

        DrawerMenuItem shop = new DrawerMenuItem.Builder(NavigationGroup.Shop).setTitle(getString(R.string.drawer_shop))
                .setImageId(R.drawable.drawer_products).setActiveImageId(R.drawable.drawer_products_active).build();
        groups.add(shop);
        children.add(new ArrayList<DrawerMenuItem>());

        DrawerMenuItem support = new DrawerMenuItem.Builder(NavigationGroup.Support)
                .setTitle(getString(R.string.drawer_support)).setImageId(R.drawable.drawer_support)
                .setActiveImageId(R.drawable.drawer_support_active).build();
        groups.add(support);
        children.add(new ArrayList<DrawerMenuItem>());

        DrawerMenuItem settings = new DrawerMenuItem.Builder(NavigationGroup.Settings)
                .setTitle(getString(R.string.drawer_settings)).setImageId(R.drawable.drawer_settings)
                .setActiveImageId(R.drawable.drawer_settings_active).build();
        groups.add(settings);
        children.add(new ArrayList<DrawerMenuItem>());

        NavigationGroup selectedGroup = NavigationGroup.Home;
        // In the media library, a tag containing "collections" or "cloud" highlights CloudMedia,
        // and a tag equal to the album tag highlights LocalMedia. Every other case highlights
        // Home. Example: tag "cloud_all" → CloudMedia.
        if (this instanceof MediaLibraryListActivity
                && (mCurrentFragmentTag.contains("collections") || mCurrentFragmentTag
                        .contains("cloud"))) {
            selectedGroup = NavigationGroup.CloudMedia;
        } else if (this instanceof MediaLibraryListActivity
                && TextUtils.equals(mCurrentFragmentTag, MediaLibraryListActivity.TAG_FRAGMENT_GOPRO_ALBUM)) {
            selectedGroup = NavigationGroup.LocalMedia;
        }

        return new NavigationDrawerAdapter(groups, children, selectedGroup, getLayoutInflater(), getResources());
    }

    /**
     * The listener is set before inflate(), so it fires during inflate() itself. At that point the
     * subclass layout, with its fragment_container, already exists for loadFragment. Without a
     * stub the layout is set directly, and no fragment is loaded here.
     */
    @Override
    public void setContentView(int layoutResID) {
        ViewStub viewStub = ((ViewStub) findViewById(R.id.stub));
        if (viewStub != null) {
            viewStub.setOnInflateListener(new ViewStub.OnInflateListener() {

                @Override
                public void onInflate(ViewStub stub, View inflated) {
                    loadFragment(getIntent());

                    if (shouldSupportNavigationDrawer()) {
                        mNaviationDrawerAdapter = populateAndGetNavigationDrawerAdapter();
                        mDrawerList.setAdapter(mNaviationDrawerAdapter);
                    }
                }
            });

            viewStub.setLayoutResource(layoutResID);
            viewStub.inflate();
        } else {
            super.setContentView(layoutResID);
        }

        // A toolbar in the layout becomes the support action bar with home-as-up and the home
        // button enabled. Layouts without one keep the default action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            enableActionBarUp();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * The saved bundle takes priority over the intent. If neither holds a guid, a null guid is
     * looked up. When the collection has no matching camera, a new one with an unknown protocol
     * version is created.
     */
    public static GoProCamera getCamera(Bundle savedInstanceState, Intent intent) {
        String guid = null;

        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CAMERA_GUID)) {
            guid = savedInstanceState.getString(EXTRA_CAMERA_GUID);
        } else if (intent.hasExtra(EXTRA_CAMERA_GUID)) {
            guid = intent.getStringExtra(EXTRA_CAMERA_GUID);
        }

        GoProCamera result = CameraCollection.getInstance().get(guid);

        if (result == null) {
            result = CameraCollection.getInstance().createCamera(SmartyApp.getInstance(),
                    GoProCamera.ProtocolVersion.Unknown, SmartyApp.getTracker());
        }

        return result;
    }

    /**
     * Any dialog with the same tag is dismissed first. The IllegalStateException thrown when a
     * fragment transaction runs after the state was saved is swallowed, so the dialog simply does
     * not appear.
     */
    public void showDialogFragment(String tag, DialogFactory factory) {
        try {
            dismissDialogFragment(tag);
            DialogFragment dialogFragment = factory.createDialog();
            dialogFragment.show(getSupportFragmentManager(), tag);
        } catch (IllegalStateException e) {
            // suppress this. If the state is lost...
        }
    }

    /**
     * Casts whatever fragment holds the tag, so the tag must belong to a DialogFragment.
     */
    public void dismissDialogFragment(String tag) {
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * Same as dismissDialogFragment but may be used after onSaveInstanceState, where a plain
     * dismiss can throw.
     */
    public void dismissDialogFragmentAllowStateLoss(String tag) {
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * When the activity is not resumed, the request is queued, replacing any earlier one for the
     * tag. When it is resumed, any queued copy is dropped, and a new dialog is shown if none
     * exists, if forced, or if the existing one is not resumed. The old dialog's removal and the
     * new show share one transaction. Example: force false with a resumed dialog under the tag →
     * nothing happens.
     */
    public void showDialog(String tag, DialogFactory factory, boolean dismissIfAlreadyShowing) {
        if (!mIsResumed) {
            mQueuedDialogCommands.put(tag, new QueuedDialogCommand(factory, tag, dismissIfAlreadyShowing));
        } else {
            mQueuedDialogCommands.remove(tag);

            FragmentManager fm = getSupportFragmentManager();
            Fragment dialog = fm.findFragmentByTag(tag);
            if (dialog == null || dismissIfAlreadyShowing || !dialog.isResumed()) {
                FragmentTransaction ft = fm.beginTransaction();
                if (dialog != null) {
                    ft.remove(dialog);
                }
                DialogFragment fragment = factory.createDialog();
                fragment.show(ft, tag);
            }
        }
    }

    /**
     * Defaults to replacing a dialog already showing under the same tag.
     */
    public void showDialog(String tag, DialogFactory factory) {
        showDialog(tag, factory, true);
    }

    /**
     * A dialog counts as showing only if a fragment with the tag exists and is resumed.
     */
    public boolean isDialogShowing(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment dialog = fm.findFragmentByTag(tag);
        return dialog != null && dialog.isResumed();

    }

    /**
     * Dismisses only while this activity is resumed and the dialog is showing; an
     * IllegalArgumentException from dismiss is swallowed. Returns whether the dialog was
     * dismissed.
     */
    protected boolean dismissDialog(Dialog d) {
        if (mIsResumed && d != null && d.isShowing()) {
            try {
                d.dismiss();
                return true;
            } catch (IllegalArgumentException e) {
                // suppress
            }
        }
        return false;
    }

    /**
     * The queued command is dropped first so onResume will not show the dialog later, even if none
     * is live now.
     */
    protected void dismissDialog(String tag) {
        mQueuedDialogCommands.remove(tag);
        FragmentManager fm = getSupportFragmentManager();
        Fragment dialog = fm.findFragmentByTag(tag);
        if (dialog != null && dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismiss();
        }
    }

    /**
     * Goes through showDialog, so the alert is queued while paused and replaces any dialog with
     * the same tag.
     */
    protected void showAlertDialog(String tag, final String title, final String msg) {
        DialogFactory f = new DialogFactory() {
            @Override
            public DialogFragment createDialog() {
                return TextBlockAlertFragment.newInstance(title, msg);
            }
        };
        showDialog(tag, f);
    }

    protected void goToCameraHome() {
        Intent home = new Intent(this, CameraListActivity.class);
        // CLEAR_TOP returns to an existing camera list instance and drops the activities above it.
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);
    }

    protected void replaceFragmentInContainer(int containerId, Fragment fragment, String tag, boolean addToBackStack) {
        replaceFragmentInContainer(containerId, fragment, tag, addToBackStack, 0);
    }

    /**
     * With addToBackStack, the custom stack records the fragment, tag and hierarchy level when
     * enabled; otherwise the framework stack gets an entry named by the tag. The commit is
     * asynchronous, so callers needing the result must execute pending transactions.
     */
    protected void replaceFragmentInContainer(int containerId, Fragment fragment, String tag, boolean addToBackStack,
            int heirarchyLevel) {
        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction transaction = mgr.beginTransaction();

        transaction.replace(containerId, fragment, tag);

        if (addToBackStack) {
            if (shouldSupportCustomFragmentBackStack()) {
                mBackstack.push(fragment, tag, heirarchyLevel);
            } else {
                transaction.addToBackStack(tag);
            }
        }
        transaction.commit();
    }

    protected GoProCamera getCamera(Bundle savedInstanceState) {
        return getCamera(savedInstanceState, getIntent());
    }

    /**
     * Shows the message only in debuggable builds; release builds do nothing.
     */
    protected void unableToConnectToServer(String message) {
        final ApplicationInfo info = getApplication().getApplicationInfo();
        final boolean isDebug = ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        if (isDebug) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * CLEAR_TOP: an existing instance of the destination comes up and everything above it is
     * finished.
     */
    protected Intent createNavToParent(Class<? extends Activity> destinationActivity) {
        Intent nav = new Intent(this, destinationActivity);
        nav.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return nav;
    }

    /**
     * REORDER_TO_FRONT moves an existing instance to the front without finishing the activities
     * above it.
     */
    protected Intent createNavToSibling(Class<? extends Activity> destinationActivity) {
        Intent nav = new Intent(this, destinationActivity);

        nav.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return nav;
    }

    /**
     * While refreshing, the refresh item shows the progress spinner layout as its action view.
     * Otherwise the item is made visible and its action view cleared. Requires a created menu
     * containing menu_refresh.
     */
    public void setRefreshActionItemState(boolean refreshing) {
        if (mMenu != null) {
            final MenuItem miRefreshButton = mMenu.findItem(R.id.menu_refresh);
            if (miRefreshButton != null) {
                if (!refreshing) {
                    miRefreshButton.setVisible(!refreshing);
                    miRefreshButton.setActionView(null);
                } else {
                    miRefreshButton.setActionView(R.layout.ab_progress_spinner);
                }
            }
        }
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
        super.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Mirrors the title into the support action bar when one is set, turning title display on.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(title);
        }
        super.setTitle(title);
    }

    /**
     * Builds the dialog only when it is shown, so a queued command creates a fresh instance on
     * replay.
     */
    public static interface DialogFactory {
        DialogFragment createDialog();
    }

    /**
     * Arguments of a deferred showDialog call, replayed as given in onResume.
     */
    private static class QueuedDialogCommand {
        final DialogFactory factory;
        final String tag;
        final boolean dismissIfAlreadyShowing;

        public QueuedDialogCommand(DialogFactory factory, String tag, boolean dismissIfAlreadyShowing) {
            this.factory = factory;
            this.tag = tag;
            this.dismissIfAlreadyShowing = dismissIfAlreadyShowing;
        }
    }

    /**
     * Immutable drawer entry made through its Builder; image ids left unset hold NOT_SET (-1).
     */
    private static class DrawerMenuItem {
        public static final int NOT_SET = -1;

        public static class Builder {
            private boolean mActive;
            private String mTitle;
            private int mActiveImageId = NOT_SET;
            private int mImageId = NOT_SET;
            private final NavigationGroup id;

            public Builder(NavigationGroup id) {
                this.id = id;
            }

            public Builder setActive(boolean active) {
                this.mActive = active;
                return this;
            }

            public Builder setActiveImageId(int id) {
                this.mActiveImageId = id;
                return this;
            }

            public Builder setImageId(int id) {
                this.mImageId = id;
                return this;
            }

            public Builder setTitle(String title) {
                this.mTitle = title;
                return this;
            }

            public DrawerMenuItem build() {
                return new DrawerMenuItem(this);
            }
        }

        private String mTitle;
        private int mImageId;
        private int mActiveImageId;
        private boolean mActive;
        private NavigationGroup mId;

        private DrawerMenuItem(Builder builder) {
            this.mTitle = builder.mTitle;
            this.mImageId = builder.mImageId;
            this.mActiveImageId = builder.mActiveImageId;
            this.mActive = builder.mActive;
            this.mId = builder.id;
        }

        public String getTitle() {
            return mTitle;
        }

        public int getActiveImageId() {
            return mActiveImageId;
        }

        public int getImageId() {
            return mImageId;
        }

        public boolean isActive() {
            return mActive;
        }

        public NavigationGroup getId() {
            return mId;
        }

        @Override
        public String toString() {
            return this.mId.toString();
        }
    }

    /**
     * Groups and children are parallel lists indexed by group position. The entry whose id equals
     * mSelectedGroup is drawn with its active icon and colour.
     */
    private static class NavigationDrawerAdapter extends BaseExpandableListAdapter {
        private ArrayList<DrawerMenuItem> mGroups;
        private ArrayList<ArrayList<DrawerMenuItem>> mChildren;
        private LayoutInflater mInflater;
        private Resources mResources;
        private NavigationGroup mSelectedGroup;
        private ColorStateList mColorStateList;

        public NavigationDrawerAdapter(ArrayList<DrawerMenuItem> groups, ArrayList<ArrayList<DrawerMenuItem>> children,
                NavigationGroup selectedGroup, LayoutInflater inflater, Resources resources) {
            this.mGroups = groups;
            this.mChildren = children;
            this.mInflater = inflater;
            this.mResources = resources;
            this.mSelectedGroup = selectedGroup;

            // If parsing fails the colour list stays null, and setupTextView falls back to a
            // single colour. The parser is closed in every case.
            XmlResourceParser parser = mResources.getXml(R.color.navigation_drawer_menu_item_selector);
            try {
                mColorStateList = ColorStateList.createFromXml(mResources, parser);
            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            } finally {
                parser.close();
            }
        }

        @Override
        public DrawerMenuItem getChild(int groupPosition, int childPosition) {
            return this.mChildren.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // DrawerMenuItem does not override hashCode, so ids come from object identity and stay
            // stable for the adapter's lifetime, matching hasStableIds.
            return getChild(groupPosition, childPosition).hashCode();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Reuses the recycled row when given one, and only inflates when there is none.
                view = this.mInflater.inflate(R.layout.list_item_navigation_drawer, null);
            }

            DrawerMenuItem menuItem = getChild(groupPosition, childPosition);

            setupTextView(view, menuItem, true, groupPosition);
            return view;
        }

        /**
         * Treats the row's root view as a TextView. The selected entry gets its active icon and
         * active text colour. Other entries get an icon that switches to the active image while
         * pressed, plus the colour state list. Child rows also get a 50dp left padding, e.g. 100px
         * at density 2.0.
         */
        private void setupTextView(View view, DrawerMenuItem menuItem, boolean indent, int groupPosition) {
            TextView textView = (TextView) view;
            textView.setText(menuItem.getTitle());
            // The dimension in pixels is truncated toward zero to an int.
            final int leftPadding = Float.valueOf(
                    mResources.getDimension(R.dimen.navigation_drawer_item_compound_drawable_padding)).intValue();

            Drawable drawable;
            if (menuItem.getId() == mSelectedGroup) {
                drawable = mResources.getDrawable(menuItem.getActiveImageId());
                textView.setTextColor(mResources.getColor(R.color.navigation_drawer_item_text_color_active));
            } else {
                Drawable activeDrawable = mResources.getDrawable(menuItem.getActiveImageId());
                Drawable baseDrawable = mResources.getDrawable(menuItem.getImageId());

                StateListDrawable stateListDrawable = new StateListDrawable();
                // A StateListDrawable uses the first matching state, and WILD_CARD matches every
                // state, so the pressed entry must be added first.
                stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, activeDrawable);
                stateListDrawable.addState(StateSet.WILD_CARD, baseDrawable);

                drawable = stateListDrawable;

                if (mColorStateList != null) {
                    textView.setTextColor(mColorStateList);
                } else {
                    textView.setTextColor(mResources.getColor(R.color.navigation_drawer_item_text_color));
                }
            }

            int h = drawable.getIntrinsicHeight();
            int w = drawable.getIntrinsicWidth();
            // setCompoundDrawables draws nothing without bounds, so the drawable is sized to its
            // intrinsic width and height.
            drawable.setBounds(0, 0, w, h);
            textView.setCompoundDrawables(drawable, null, null, null);
            textView.setCompoundDrawablePadding(leftPadding);

            if (indent) {
                final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                        mResources.getDisplayMetrics());
                textView.setPadding(padding, 0, 0, 0);

            }
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return this.mChildren.get(groupPosition).size();
        }

        @Override
        public DrawerMenuItem getGroup(int groupPosition) {
            return this.mGroups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.mGroups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Identity hash, as for children, so group ids stay stable while the adapter lives.
            return mGroups.get(groupPosition).hashCode();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                view = this.mInflater.inflate(R.layout.list_item_navigation_drawer, null);
            }

            DrawerMenuItem menuItem = getGroup(groupPosition);

            // Every group is expanded as it is drawn, so child rows stay visible and groups do not
            // stay collapsed.
            setupTextView(view, menuItem, false, groupPosition);
            ((ExpandableListView) parent).expandGroup(groupPosition);
            return view;
        }

        @Override
        public boolean hasStableIds() {
            // Valid because ids come from item identity, and the item lists are never altered
            // after construction.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        public void setSelectedGroup(NavigationGroup selectedGroup) {
            this.mSelectedGroup = selectedGroup;
        }

    }

    /**
     * Each constant's flag tells onClickNavigationDrawerItem whether clicking that entry moves the
     * drawer highlight.
     */
    public static enum NavigationGroup {
        Home(true), CloudMedia(true), LocalMedia(true), Shop(false), Support(false), Settings(false);

        private final boolean mSaveSelection;

        private NavigationGroup(boolean saveSelection) {
            mSaveSelection = saveSelection;
        }

        public boolean isSaveSelection() {
            return mSaveSelection;
        }
    }

    /**
     * Supplies the fragment and its hierarchy level for a tag. loadFragment uses the returned pair
     * directly, so subclasses whose intents carry a fragment key must override it.
     */
    protected Pair<Fragment, Integer> getFragmentFromTag(String tag) {
        return null;
    }

    /**
     * Drawer support is off by default, and the custom back stack follows this choice unless
     * overridden.
     */
    protected boolean shouldSupportNavigationDrawer() {
        return false;
    }

    protected boolean shouldSupportCustomFragmentBackStack() {
        return shouldSupportNavigationDrawer();
    }

    /**
     * On by default, so onCreate sets the toolbar base layout when there is no drawer.
     */
    protected boolean shouldIncludeToolbarByViewStub() {
        return true;
    }

    /**
     * SINGLE_TOP makes an instance already on top receive onNewIntent, which loads the keyed
     * fragment, instead of starting a new copy.
     */
    private final Intent getIntentForStartingActivityWithFragment(Class<?> classObj, String key, int heirarchyLevel) {
        Intent intent = new Intent(this, classObj);
        intent.putExtra(EXTRA_KEY_FOR_FRAGMENT_TO_ADD, key);
        intent.putExtra(EXTRA_KEY_HEIRARCHY_LEVEL, heirarchyLevel);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new extras. The drawer
        // adapter is rebuilt so its highlight matches the tag loadFragment may have just set.
        setIntent(intent);

        loadFragment(intent);
        if (shouldSupportNavigationDrawer()) {
            mNaviationDrawerAdapter = populateAndGetNavigationDrawerAdapter();
            mDrawerList.setAdapter(mNaviationDrawerAdapter);
        }
    }

    /**
     * Reads the fragment key and force flag, then strips both from the intent so a later pass over
     * the same intent does not load again. Example: current tag "x", intent "x", no force →
     * nothing happens. Any other tag replaces the container content, pushes onto the active back
     * stack and installs the listener.
     */
    public void loadFragment(Intent intent) {
        String fragmentToAdd = null;
        boolean forceReload = false;
        if (intent.getExtras() != null && intent.getExtras().containsKey(EXTRA_KEY_FOR_FRAGMENT_TO_ADD)) {
            fragmentToAdd = intent.getStringExtra(EXTRA_KEY_FOR_FRAGMENT_TO_ADD);
            forceReload = intent.getBooleanExtra(EXTRA_KEY_FORCE_FRAGMENT_RELOAD, false);
            intent.removeExtra(EXTRA_KEY_FOR_FRAGMENT_TO_ADD);
            intent.removeExtra(EXTRA_KEY_FORCE_FRAGMENT_RELOAD);
        }

        if (fragmentToAdd != null && (!TextUtils.equals(fragmentToAdd, mCurrentFragmentTag) || forceReload)) {
            mCurrentFragmentTag = fragmentToAdd;
            // The tag is updated before this check, so a layout without fragment_container fails
            // here with the tag already changed.
            if (findViewById(R.id.fragment_container) == null) {
                throw new IllegalArgumentException(
                        "If using full page fragments, you must specify a container named fragment_container");
            }

            FragmentManager mgr = getSupportFragmentManager();

            if (shouldSupportCustomFragmentBackStack()) {
                mBackstack.setOnBackStackChangedListener(onBackStackChangedListener);
            } else {
                mgr.removeOnBackStackChangedListener(onBackStackChangedListener);
                mgr.addOnBackStackChangedListener(onBackStackChangedListener);
            }
            // Remembered, and saved with the instance, so onStart reinstalls the listener after
            // each stop.
            mListeningToBackstack = true;

            Pair<Fragment, Integer> pair = getFragmentFromTag(mCurrentFragmentTag);

            replaceFragmentInContainer(R.id.fragment_container, pair.first, mCurrentFragmentTag, true, pair.second);
            if (shouldSupportNavigationDrawer()) {
                // Closes the drawer after a drawer-triggered navigation changes the fragment.
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        }
    }

    protected void hideSoftKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public boolean isLandscape() {
        // Read from a boolean resource, whose value depends on the resource qualifiers chosen for
        // the current configuration.
        return getResources().getBoolean(R.bool.is_landscape);
    }
}
