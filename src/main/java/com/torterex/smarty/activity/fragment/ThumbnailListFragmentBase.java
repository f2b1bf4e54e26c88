package com.torterex.smarty.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.torterex.common.GPImageUtil;
import com.torterex.internal.view.SmartyProgressBar;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.adapter.ThumbnailAdapter;
import com.torterex.smarty.domain.model.mediaLibrary.IThumbnailResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base class for list fragments showing visual representation of an IThumbnailResource.
 *
 * Subclasses can override onCreateActionModeHelper, onActionItemClickedHelper and onPrepareActionModeHelper
 * to adjust the contextual action menu, and must implement deleteSelectedItems.
 *
 * Clients can use a ThumbnailClickListener to be notified of clicks on IThumbnailResources while the
 * fragment is not in selection mode.
 */
public abstract class ThumbnailListFragmentBase<T extends IThumbnailResource> extends FilteredListGridFragment
        implements LoaderManager.LoaderCallbacks<java.util.List<T>>,
                   AbsListView.MultiChoiceModeListener {

    public static final String TAG = ThumbnailListFragmentBase.class.getSimpleName();

    private static final String KEY_THUMBNAIL_IMAGE_SIZE = "keyThumbnailImageSize";

    public static final int LOADER_ID = 0;
    protected ThumbnailAdapter<T> mAdapter;
    private int mThumbnailWidth;

    private SharedPreferences mPrefs;
    protected SmartyProgressBar mProgressSpinner;
    private MenuItem mSelectAll;
    private boolean mIsCABOpen;
    /**
     * Converted from 75 dp to pixels with the app context when the fragment is constructed.
     */
    protected int mThumbHeight = (int) GPImageUtil.pxFromDp(SmartyApp.getInstance(), 75.0F);
    protected int mThumbWidth = (int) GPImageUtil.pxFromDp(SmartyApp.getInstance(), 75.0F);
    protected int mMode = MODE_CLICK;
    protected boolean mShouldShow3dBadge = true;
    private EmptyDataListener mOnEmptyDataListener;

    public static final int MODE_SELECT = 1;
    public static final int MODE_CLICK = 2;

    public interface EmptyDataListener {
        public void onEmptyData();
    }

    //====================== CALLBACK HANDLERS ============================//
    /**
     * Method to be overwritten by subclasses for adapter creation 
     * 
     * @param context
     * @param fm
     * @return the resulting {@link ThumbnailAdapter} instance
     */
    protected ThumbnailAdapter<T> createAdapter(final Context context, final FragmentManager fm){
        final ThumbnailAdapter<T> adapter = new ThumbnailAdapter<T>(context, fm);
        adapter.enableOverlay(showOverlay());
        return adapter;
    }

    protected boolean showOverlay() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a host activity that implements EmptyDataListener gets the empty-data callback.
        if (getActivity() instanceof EmptyDataListener) {
            mOnEmptyDataListener = (EmptyDataListener) getActivity();
        }
        // A restored width takes priority over the width computed from the grid; 0 means compute
        // it from the grid.
        if (savedInstanceState != null) {
            mThumbnailWidth = savedInstanceState.getInt(KEY_THUMBNAIL_IMAGE_SIZE, 0);     
        } else {
            mThumbnailWidth = 0;
        }

        mProgressSpinner = new SmartyProgressBar(getActivity());
        mAdapter = createAdapter(getActivity(), getFragmentManager());
        setListAdapter(mAdapter);

        // In this mode a long press starts the action mode and routes callbacks to this fragment.
        getGridView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getGridView().setMultiChoiceModeListener(this);

        // set up handler for when any shared preference changes
        mPrefs = SmartyApp.getInstance().getDefaultSharedPreferences();
        // SharedPreferences holds listeners weakly, so the listener lives in a field to keep it
        // alive. It is unregistered in onDestroy.
        mPrefs.registerOnSharedPreferenceChangeListener(mFlushMemoryOnSDCardChange);

        // kick off loader
        setListShown(false);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    abstract protected Loader<List<T>> createLoader();

    @Override
    public void onResume() {
        super.onResume();
        // will wait for layout to complete to get actual grid size
        getGridView().getViewTreeObserver().addOnGlobalLayoutListener(gridLayoutListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        getGridView().getViewTreeObserver().removeOnGlobalLayoutListener(gridLayoutListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (getGridView() != null) {
            // Saves the adapter's thumbnail width so the re-created fragment reuses it instead of
            // recomputing.
            outState.putInt(KEY_THUMBNAIL_IMAGE_SIZE, mAdapter.getThumbnailWidth());            
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister prefs listener
        if (mPrefs != null && mFlushMemoryOnSDCardChange != null) {
            mPrefs.unregisterOnSharedPreferenceChangeListener(mFlushMemoryOnSDCardChange);
        }
    }


    /**
     * Layout listener to set thumbnail image size to fit width of grid view
     */
    private ViewTreeObserver.OnGlobalLayoutListener gridLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Sizing runs once per adapter; later layout passes return here.
            if (mAdapter.getItemWidth() > 0) {
                return; // already set
            }

            final Resources res = getResources();
            final int spacing = res.getDimensionPixelSize(R.dimen.media_library_thumbnail_spacing_horizontal);
            final GridView grid = getGridView();
            final int containerWidth = grid.getWidth();
            final int numColumns = res.getInteger(R.integer.approll_column_number);
            // Example: width 1080, 3 columns, spacing 6 gives (1080 - 2*6) / 3 = 356.
            final int itemWidth = (containerWidth - ((numColumns - 1) * spacing)) / numColumns;
            // Before layout the width is 0, so the result is 0 or negative, e.g. (0 - 12) / 3 =
            // -4. It waits for a later pass.
            if (itemWidth <= 0) {
                // no usable width yet
                return;
            }
            mAdapter.setItemWidth(itemWidth);
            // A saved width from onSaveInstanceState wins over the freshly computed item width.
            mAdapter.setThumbnailWidth(mThumbnailWidth > 0 ? mThumbnailWidth : itemWidth);
        }
    };
    
    @Override
    public void onListItemClick(GridView l, View v, int position, long id) {
        // In select mode a tap toggles the check. In click mode the tap goes to the listener, if
        // one is set.
        if (mMode == MODE_SELECT) {
            getGridView().setItemChecked(position, !getGridView().isItemChecked(position));
        } else if (mMode == MODE_CLICK && mThumbnailClickListener != null) {
            mThumbnailClickListener.onItemClick(v, position, mAdapter);
        }
    }

    //====================== SELECTION MANAGEMENT            ============================//

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return onPrepareActionModeHelper(mode,menu);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {        
        // Leaving the action mode always returns to click mode and restores the status bar color.
        mAdapter.setCABActiveState(false);
        mIsCABOpen = false;
        updateStatusBarColor(mIsCABOpen);
        mMode = MODE_CLICK;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mAdapter.setCABActiveState(true);
        mIsCABOpen = true;
        updateStatusBarColor(mIsCABOpen);
        return onCreateActionModeHelper(mode,menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
        return onActionItemClickedHelper(mode,item);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode,
                                          int position, long id, boolean checked) {
        // The action mode title is the number of checked items.
        mode.setTitle(String.valueOf(getGridView().getCheckedItemCount()));
        if (mSelectAll != null) {
            // Select all is hidden once every item is checked.
            mSelectAll.setVisible(getGridView().getCheckedItemCount() < mAdapter.getCount());
        }
    }

    protected boolean isCABOpen() {return mIsCABOpen;}

    @SuppressLint({ "NewApi", "InlinedApi" })
    private void updateStatusBarColor(boolean isCABActive) {
        // setStatusBarColor exists from API 21. The flag is needed for the window to draw the
        // status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // only change status bar on lollipop and later devices
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            final int color = getResources().getColor(isCABActive?R.color.gopro_blue1:R.color.black);
            getActivity().getWindow().setStatusBarColor(color);
        }
    }

    //====================== LOADER MANAGEMENT                ============================//

    @Override
    public Loader<List<T>> onCreateLoader(int id, Bundle args) {
        return createLoader();
    }

    @Override
    public void onLoadFinished(Loader<java.util.List<T>> loader, java.util.List<T> data) {
        mAdapter.setData(data);
        onAdapterChange(mAdapter);

        // Fires only for a non-null empty list; null data does not count as empty.
        if (mOnEmptyDataListener != null && data != null && data.isEmpty()) {
            mOnEmptyDataListener.onEmptyData();
        }
    }

    @Override
    public void onLoaderReset(Loader<java.util.List<T>> loader) {
        // Drops the adapter's reference to data the loader is releasing.
        mAdapter.setData(null);
    }
    
    /**
     * Shows or hides the loading spinner; animates only while the fragment is resumed.
     * @param shown
     */
    protected void showLoadingSpinner(boolean shown) {
        // Animates only while resumed; otherwise the change is applied without animation.
        if (isResumed()) {
            setListShown(!shown);
        } else {
            setListShownNoAnimation(!shown);
        }
    }

    //====================== ADAPTER CHANGE LISTENER                ============================//
    public abstract void onAdapterChange(ArrayAdapter adapter);

    //====================== PREFERENCE CHANGE LISTENER                ============================//
    /**
     * Listener for changes in the selected SDCARD stored in shared prefs
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mFlushMemoryOnSDCardChange = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A change of the selected SD card clears the adapter's thumbnail cache.
            if (TextUtils.equals(key, "sdcard_guid_pref")) {
                if (mAdapter != null) {
                    mAdapter.clearCache();
                }
            }
        }
    };
        
    public T getItemById(long itemId) {
        return mAdapter != null ? mAdapter.getItemById(itemId) : null;
    }
    
    public void clearCache() {
        if (mAdapter != null) {
            mAdapter.clearCache();
        }
    }

    /**
     *
     * Default Implementation for CAB open. SubClass should override this to provide own menu.
     * @param mode
     * @param menu
     * @return
     */
    public boolean onCreateActionModeHelper(ActionMode  mode, Menu menu) {
        // Opening the action mode switches to select mode, so taps toggle checks instead of
        // opening items.
        mMode = MODE_SELECT;
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.context_menu_gpmedia, menu);
        updateSelectAllMenuItem(menu);
        return true;
    }


    protected boolean onPrepareActionModeHelper(ActionMode mode, Menu menu) {return false;}

    /**
     *
     * Handles the select all action item only
     * @param mode
     * @param item
     * @return
     */
    public boolean onActionItemClickedHelper(ActionMode mode, final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case  R.id.menu_item_select_all:
                setItemsChecked(true);
                result = true;
                break;
            default:
                break;
        }

        return result;
    }

//====================== CLICK LISTENER MANAGEMENT                ============================//
    /**
     * Interface that notifies an item clicked. 
     */
    public interface ThumbnailClickListener<E extends IThumbnailResource>  {
        void onItemClick(View view, int position, final ThumbnailAdapter<E> adapter);
    }

    public void setThumbnailClickListener(ThumbnailClickListener<T> thumbnailClickListener) {
        mThumbnailClickListener = thumbnailClickListener;
    }

    private ThumbnailClickListener<T> mThumbnailClickListener;


    //====================== SELECTION MENU HELPER                ============================//
    /**
     * Updates the {@code SelectAll} {@link MenuItem} from the given {@link Menu}.
     * @param menu
     */
    protected void updateSelectAllMenuItem(final Menu menu) {
        mSelectAll = menu.findItem(R.id.menu_item_select_all);
        if (mSelectAll != null){
            // Visible while not every item is checked, or when items are checked but the adapter
            // is empty.
            mSelectAll.setVisible(getGridView().getCheckedItemCount() < mAdapter.getCount() || (getGridView().getCheckedItemCount() > 0 && mAdapter.getCount() == 0));
            mSelectAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            mSelectAll.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Returning false lets the click also reach onActionItemClicked, which checks
                    // all items.
                    item.setVisible(false);
                    return false;
                }
            });
        }
    }

    protected void setSelectionMode(int mode) {
        mMode = mode;
    }

    private void setItemsChecked(boolean checked) {
        final GridView grid = getGridView();
        // Each call fires onItemCheckedStateChanged, so the title count updates per item.
        for (int i = 0; i < grid.getCount(); i++) {
            grid.setItemChecked(i, checked);
        }
    }
    //====================== SELECTION HELPERS                ============================//
    /**
     * Get IDs of selected items
     * @return array of selcted ids
     */
    protected long[] getSelectedIds(){
        // Returns an empty array unless the adapter has stable IDs.
        long[] ids = getGridView().getCheckedItemIds();
        Log.d(TAG, "selected ids: " + Arrays.toString(ids));
        return ids;
    }

    /**
     * Returns the MediaType of the first selected item.
     */
    protected int getFirstSelectedType() {
        final SparseBooleanArray checkedList = getGridView().getCheckedItemPositions();
        // Keys are kept in ascending order, so this is the lowest checked position. It returns 1
        // when nothing is checked.
        int firstIdx = checkedList.indexOfValue(true);
        return firstIdx >= 0 ? mAdapter.getItem(checkedList.keyAt(firstIdx)).getType() : 1;
    }


    /**
     * Performs the copy operation on clip/collection ids.  Subclass should fill in appropriately.
     * @param resolutionType
     * @param uiTitle UI title of collection
     * */
    protected void copySelectedItems(long[] selectedIds, int resolutionType, String uiTitle){
    }

    /**
     * Performs the delete operation on clip/collection ids.  Subclass should fill in appropriately.
     * */
    protected abstract void deleteSelectedItems(long[] selectedIds);

    public void setShouldShow3dBadge(boolean shouldShow3dBadge) {
        mShouldShow3dBadge = shouldShow3dBadge;
    }

    //====================== UI UPDATING HELPERS                ============================//
    /**
     * Retrieves a list of all IThumbnailResource indicated by the itemIds array
     * @param itemIds
     * @return
     */
    protected ArrayList<T> getItemsWithIds(final long[] itemIds){
        final ArrayList<T> result = new ArrayList<T>();
        // Sorts the caller's array in place, which the binary search needs. Results come back in
        // adapter order.
        Arrays.sort(itemIds);
        for (int i = 0; i < mAdapter.getCount(); i++){
            if (Arrays.binarySearch(itemIds, mAdapter.getItemId(i)) >= 0){
                result.add(mAdapter.getItem(i));
            }
        }
        return result;
    }

    /**
     * Hides the progress bar spinner after a short delay
     */
    protected void hideProgressBar(Handler runnerHandler) {
        // Dismisses after 750 ms, and only if the activity still exists and is not finishing.
        // Failures on dismiss are swallowed.
        runnerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Activity parent = getActivity();
                if (parent != null && !parent.isFinishing()){
                    try{
                        mProgressSpinner.dismiss(); // failures on dismiss are ignored
                    }catch (Exception e){}
                }
            }
        }, 750);
    }


    /**
     * Retrieves a list of checked or unchecked items
     * @param checked boolean for whether to retrieve checked or unchecked items
     * @return List of checked or unchecked items
     */
    protected List<T> getCheckedItems(final boolean checked) {
        final List<T> itemList = new ArrayList<T>();
        final SparseBooleanArray checkedItems = getGridView().getCheckedItemPositions();
        // The array also holds positions that were checked and later unchecked, with value false.
        // Positions missing from the array count as unchecked.
        if (checkedItems != null) {
            final int itemCount = mAdapter.getCount();
            for (int position = 0; position < itemCount; ++position) {
                boolean isChecked = checkedItems.get(position, false);
                if (isChecked == checked) {
                    itemList.add(mAdapter.getItem(position));
                }
            }
        }

        return itemList;
    }
}
