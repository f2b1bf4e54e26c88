/*
 * Grid with multiple selection and a contextual action bar whose delete, remove, undelete,
 * add-to-collection and select-all items hand the checked item ids to one
 * OnContextualActionSelectionListener. Callers choose which actions may show through the
 * set...Visible flags, and updateMenuVisibilities applies them against the checked count whenever
 * the checks or the action mode change. In the default modal choice mode a long-press opens the
 * action mode; startActionMode opens it directly, and onDestroyActionMode returns a
 * CHOICE_MODE_MULTIPLE grid to modal. Saved state carries the checked ids, the scroll position and
 * whether such an action mode was open, so a restore can reopen it and check the items again once
 * the adapter reloads.
 */
package com.torterex.smarty.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.GridView;

import com.torterex.smarty.R;

import java.util.ArrayList;

public class MultiSelectionGridView extends GridView implements AbsListView.MultiChoiceModeListener {

    public static final String TAG = MultiSelectionGridView.class.getSimpleName();

    /**
     * Keys for two flags in the saved Bundle; wasInMultiSelectMode needs both true to reopen the
     * action mode.
     */
    private static final String ACTION_MODE_FLAG = "ActionMode";
    private static final String CAB_STARTED_MANUALLY = "ManualCAB";

    /**
     * These are positions passed to Menu.getItem, not item ids, so they must match the order of
     * items in R.menu.context_menu_album.
     */
    public static final int OPTIONS_MENU_DELETE = 0;
    public static final int OPTIONS_MENU_REMOVE = 1;
    public static final int OPTIONS_MENU_UNDELETE = 2;
    public static final int OPTIONS_MENU_SELECT_ALL = 3;
    public static final int OPTIONS_MENU_ADD_TO_COLLECTION = 4;

    private OnContextualActionSelectionListener mOnContextualActionSelectionListener;

    private boolean mIsRemoveButtonVisible;

    /**
     * True whenever no action mode is open: onCreateActionMode sets it false and
     * onDestroyActionMode sets it back to true.
     */
    private boolean mIsActionModeFinished = true;
    private boolean mIsDeleteButtonVisible;
    private boolean mIsUndeleteButtonVisible;
    private boolean mIsAddButtonVisible;

    /**
     * Ids read back from saved state. They are applied to the checks when the adapter's data
     * changes, and cleared when a check changes or the action mode ends.
     */
    private ArrayList<Long> mItemsSelectedIdSet = new ArrayList<Long>();
    private ActionMode mActionMode;

    public MultiSelectionGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMultiChoiceModeListener(this);
        setChoiceMode(CHOICE_MODE_MULTIPLE_MODAL);
    }

    /**
     * The observer is registered only if an adapter is already set when the view attaches.
     * Example: restored ids {7, 9} against adapter ids 5, 7, 9 at positions 0 to 2 leave positions
     * 1 and 2 checked and position 0 unchecked.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getAdapter() != null) {
            getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    if (!mItemsSelectedIdSet.isEmpty()) {
                        for (int position = 0; position < getAdapter().getCount(); position++) {
                            setItemChecked(position,
                                    mItemsSelectedIdSet.contains(getItemIdAtPosition(position)));
                        }
                    }
                }
            });
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The super state sits under its own key so onRestoreInstanceState can unwrap it and hand
        // GridView its own state.
        bundle.putParcelable("GridViewInstanceState", super.onSaveInstanceState());
        bundle.putSerializable("SelectedItemsSet", getCheckedItemIds());
        bundle.putInt("ScrollPosition", getFirstVisiblePosition());
        bundle.putInt("ScrollOffset", getVerticalSpacing());
        bundle.putBoolean(ACTION_MODE_FLAG, !isActionModeFinished());
        // True only in plain CHOICE_MODE_MULTIPLE; together with the action-mode flag it tells a
        // restore to reopen the action mode itself instead of staying modal.
        bundle.putBoolean(CAB_STARTED_MANUALLY, getChoiceMode() == CHOICE_MODE_MULTIPLE);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Implicitly check if it is a Bundle, because you don't want to risk null pointers
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // On this path startActionMode opens the action mode through this class's own
            // callback, whose onCreateActionMode clears mIsActionModeFinished.
            if (wasInMultiSelectMode(bundle)) {
                setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
                startActionMode();
            } else {
                setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            }

            // Restored ids are read only while an action mode is open. The checks themselves are
            // applied later by the adapter observer, but the menu and the title use the restored
            // count at once: three saved ids give the title "3".
            if (!mIsActionModeFinished) {
                long[] list = (long[]) (bundle.getSerializable("SelectedItemsSet"));
                for (long num : list) {
                    mItemsSelectedIdSet.add(Long.valueOf(num));
                }
                // Since we have restored the instance state, it is better to update UI from here
                // than from Adapters
                if (mActionMode != null) {
                    updateMenuVisibilities(mItemsSelectedIdSet.size());
                    mActionMode.setTitle(String.valueOf(mItemsSelectedIdSet.size()));
                }
            }

            int itemPosition = bundle.getInt("ScrollPosition");
            // Position 0 needs no scroll, so only later positions are restored, first by selection
            // and then by the saved offset.
            if (itemPosition > 0) {
                setSelection(itemPosition);
                scrollBy(0, bundle.getInt("ScrollOffset"));
            }
            // Get the state's of the super class
            state = bundle.getParcelable("GridViewInstanceState");
        }
        // Receives the unwrapped GridView state when a Bundle was saved, or the given state
        // unchanged otherwise.
        super.onRestoreInstanceState(state);
    }

    private boolean wasInMultiSelectMode(Bundle savedInstanceState) {
        return savedInstanceState != null
                && savedInstanceState.getBoolean(ACTION_MODE_FLAG, false)
                && savedInstanceState.getBoolean(CAB_STARTED_MANUALLY, false);
    }

    public void setOnContextualActionSelectedListener(
            OnContextualActionSelectionListener onContextualActionSelectionListener) {
        mOnContextualActionSelectionListener = onContextualActionSelectionListener;
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }

    public OnContextualActionSelectionListener getOnContextualActionSelectedListener() {
        return mOnContextualActionSelectionListener;
    }

    public boolean isActionModeFinished() {
        return mIsActionModeFinished;
    }

    public void setAddButtonVisible(boolean visibility) {
        mIsAddButtonVisible = visibility;
    }

    public void setRemoveButtonVisible(boolean visibility) {
        mIsRemoveButtonVisible = visibility;
    }

    public void setDeleteButtonVisible(boolean visibility) {
        mIsDeleteButtonVisible = visibility;
    }

    public void setUndeleteButtonVisible(boolean visibility) {
        mIsUndeleteButtonVisible = visibility;
    }

    public interface OnContextualActionSelectionListener {

        /**
         * Sent when the selected items should be added to a collection
         * 
         * @param ids array of selected items to be added to a collection
         */
        void onAddActionSelected(long[] ids);

        /**
         * Sent when the selected items should be deleted (removed)
         * 
         * @param ids array of selected items to be removed
         */
        public void onDeleteActionSelected(long[] ids);

        /**
         * Sent when the selected items should be removed
         * 
         * @param idsToRemove array of selected items to be removed
         */
        public void onRemoveActionSelected(long[] idsToRemove);

        /**
         * Sent when the selected items should be un-deleted
         * 
         * @param idsToUndelete array of selected items to be un-deleted
         */
        public void onUndeleteActionSelected(long[] idsToUndelete);

        /**
         * Sent when the contextual action menu becomes active or inactive
         * 
         * @param state Enabled or disabled
         */
        public void onActionMenuActive(boolean state);

        /**
         * Sent when the user chooses to select all items in the GridView
         */
        public void onSelectAllAction();
    }

    public ActionMode startActionMode() {
        return startActionMode(this);
    }

    /**
     * In CHOICE_MODE_MULTIPLE the grid does not call the multi-choice listener from
     * setItemChecked, so each newly checked item is passed to onItemCheckedStateChanged by hand to
     * keep the title and menu current. Items already checked are skipped, and the listener hears
     * onSelectAllAction once at the end.
     */
    public void selectAllItems() {
        for (int position = 0; position < getCount(); position++) {
            if (!isItemChecked(position)) {
                setItemChecked(position, true);
                if (getChoiceMode() == GridView.CHOICE_MODE_MULTIPLE) {
                    onItemCheckedStateChanged(mActionMode, position, getItemIdAtPosition(position),
                            true);
                }
            }
        }
        if (mOnContextualActionSelectionListener != null) {
            mOnContextualActionSelectionListener.onSelectAllAction();
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

        // Each callback stores the mode it receives, so mActionMode always holds the latest action
        // mode, including one started during a restore.
        mActionMode = mode;
        // The grid now holds a newer selection than the restored ids, so a reload keeps it.
        mItemsSelectedIdSet.clear();

        updateMenuVisibilities(getCheckedItemCount());

        mode.setTitle(String.valueOf(getCheckedItemCount()));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActionMode = mode;

        mode.getMenuInflater().inflate(R.menu.context_menu_album, menu);

        mode.setTitle(String.valueOf(getCheckedItemCount()));

        mIsActionModeFinished = false;

        updateMenuVisibilities(getCheckedItemCount());

        if (mOnContextualActionSelectionListener != null) {
            mOnContextualActionSelectionListener.onActionMenuActive(true);
        }
        // Returning true lets the action mode open.
        return true;
    }

    /**
     * Returning false reports that the menu was not changed here; item visibility is handled by
     * updateMenuVisibilities.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        mActionMode = mode;

        boolean wasConsumed = true;
        // Only add-to-collection closes the action mode after reporting; delete, remove and
        // undelete leave it open with the same checks. Unknown items return false so other
        // handlers can take them.
        switch (item.getItemId()) {
        case R.id.menu_item_delete:
            if (mOnContextualActionSelectionListener != null) {
                mOnContextualActionSelectionListener.onDeleteActionSelected(getCheckedItemIds());
            }
            break;
        case R.id.menu_item_remove:
            if (mOnContextualActionSelectionListener != null) {
                mOnContextualActionSelectionListener.onRemoveActionSelected(getCheckedItemIds());
            }
            break;
        case R.id.menu_item_undelete:
            if (mOnContextualActionSelectionListener != null) {
                mOnContextualActionSelectionListener.onUndeleteActionSelected(getCheckedItemIds());
            }
            break;
        case R.id.menu_item_add_to_collection:
            if (mOnContextualActionSelectionListener != null) {
                mOnContextualActionSelectionListener.onAddActionSelected(getCheckedItemIds());
            }
            mode.finish();
            break;
        case R.id.menu_item_select_all:
            selectAllItems();
            break;
        default:
            wasConsumed = false;
            break;
        }

        return wasConsumed;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // mActionMode keeps the ended mode rather than null, so updateMenuVisibilities can still
        // reach its menu afterwards.
        mActionMode = mode;

        if (mOnContextualActionSelectionListener != null) {
            mOnContextualActionSelectionListener.onActionMenuActive(false);
        }

        // A grid in plain CHOICE_MODE_MULTIPLE is deactivated, redrawn and returned to modal here,
        // so the next long-press opens the action mode again.
        if (getChoiceMode() == CHOICE_MODE_MULTIPLE) {
            setActivated(false);
            invalidateViews();
            setChoiceMode(CHOICE_MODE_MULTIPLE_MODAL);

        }
        mIsActionModeFinished = true;
        mItemsSelectedIdSet.clear();
    }

    public void updateMenuVisibilities(int checkedItemsCount) {

        // Does nothing until an action-mode callback has set mActionMode.
        if (mActionMode != null) {
            Menu menu = mActionMode.getMenu();

            // Each action item shows only when at least one item is checked and the caller has
            // enabled that action.
            menu.getItem(OPTIONS_MENU_ADD_TO_COLLECTION).setVisible(
                    checkedItemsCount > 0 && mIsAddButtonVisible);

            menu.getItem(OPTIONS_MENU_REMOVE).setVisible(
                    checkedItemsCount > 0 && mIsRemoveButtonVisible);

            menu.getItem(OPTIONS_MENU_DELETE).setVisible(
                    checkedItemsCount > 0 && mIsDeleteButtonVisible);

            menu.getItem(OPTIONS_MENU_UNDELETE).setVisible(
                    checkedItemsCount > 0 && mIsUndeleteButtonVisible);

            // Select-all hides once the checked count reaches the adapter count, including an
            // empty grid. With 10 items, 3 checked gives !(false && ...) = visible and 10 checked
            // gives !(true && (false || true)) = hidden; 0 items and 0 checked give !(true &&
            // (true || false)) = hidden.
            menu.getItem(OPTIONS_MENU_SELECT_ALL).setVisible(
                    !(checkedItemsCount >= getAdapter().getCount() && (checkedItemsCount <= 0 || getAdapter()
                            .getCount() != 0)));

            // Keeps select-all in the overflow menu rather than on the bar.
            menu.getItem(OPTIONS_MENU_SELECT_ALL).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }
}
