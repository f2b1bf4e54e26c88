/*
 * Shows the user's media collections in one RecyclerView, with a smart-collection section and a
 * user-collection section, each fed by its own Loader. Both loader callbacks wrap their results in
 * CollectionListViewInfo items with a list priority and report to mSubject, whose completion
 * observer hands both lists to the adapter. User-collection rows open CollectionMenuDialogFragment
 * targeting this fragment, which handles delete and rename in onMenuOptionPressed. The options
 * menu creates a collection through AddDialogFragment, then SelectMediaActivity fills it and
 * onActivityResult opens it, with the editing id and created collection carried across recreation.
 */
package com.torterex.smarty.activity.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.common.Log;
import com.torterex.common.MultiSubjectObservable;
import com.torterex.common.contract.ICompletable;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.MediaLibraryListActivity;
import com.torterex.smarty.activity.SelectMediaActivity;
import com.torterex.smarty.activity.adapter.CollectionsRecyclerAdapter;
import com.torterex.smarty.activity.fragment.dialog.AddDialogFragment;
import com.torterex.smarty.activity.fragment.dialog.CollectionMenuDialogFragment;
import com.torterex.smarty.activity.holder.CollectionsViewHolder;
import com.torterex.smarty.activity.loader.cloud.CloudMediaCollectionLoader;
import com.torterex.smarty.activity.loader.cloud.CloudMediaSmartCollectionLoader;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionType;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionViewInfo;
import com.torterex.smarty.domain.model.cloud.CloudMediaSmartCollectionViewInfo;
import com.torterex.smarty.domain.model.mediaLibrary.CollectionListViewInfo;
import com.torterex.smarty.domain.network.PicassoCollection;
import com.torterex.smarty.util.IntentFactory;

import java.util.ArrayList;
import java.util.List;

public class CollectionsFragment extends Fragment implements CollectionMenuDialogFragment.OnOptionMenuPressed, AddDialogFragment.AddDialogFragmentClickListener {
    // sort order constants
    private static final int LIST_PRIORITY_SMART_COLLECTION_TITLE = 0;
    private static final int LIST_PRIORITY_SMART_COLLECTION = 1;
    private static final int LIST_PRIORITY_USER_COLLECTION_TITLE = 2;
    private static final int LIST_PRIORITY_USER_COLLECTION = 3;


    /**
     * Request code for the SelectMediaActivity launch in onAddClickListener; onActivityResult acts
     * only on results carrying it.
     */
    public static final int ADD_TO_COLLECTION_REQUEST_CODE = 666;

    private static final String TAG = CollectionsFragment.class.getSimpleName();
    /**
     * The loader IDs must differ because both loaders live in this fragment's LoaderManager; the
     * names are the task keys registered with mSubject in onViewCreated and completed by the
     * matching onLoadFinished.
     */
    private static final int LOADER_ID_SMART_COLLECTION = 101;
    private static final String LOADER_SMART_COLLECTION_NAME = "smart_collections";
    private static final int LOADER_ID_USER_COLLECTION = 102;
    private static final String LOADER_USER_COLLECTION_NAME = "collections";
    /**
     * Request types handed to AddDialogFragment.newInstance and received back as requestType in
     * onAddClickListener, telling creation apart from renaming.
     */
    private static final int ADD_COLLECTION_REQUEST = 0;
    private static final int EDIT_COLLECTION_REQUEST = 1;
    /**
     * Key under which newInstance stores the user id in the arguments bundle; onActivityCreated
     * reads it back.
     */
    public static final String ARG_USER_ID = "user_id";

    /**
     * Tracks the two named loader tasks and notifies the observer registered in onViewCreated.
     */
    MultiSubjectObservable mSubject = new MultiSubjectObservable();

    private String mUserId;

    /**
     * Section lists built in the loader callbacks; null until their loader first finishes.
     */
    ArrayList<CollectionListViewInfo> mUserCollections;
    ArrayList<CollectionListViewInfo> mSmartCollections;

    private CloudMediaGateway mCloudMediaGateway;

    private CollectionsRecyclerAdapter mAdapter;

    /**
     * Collection returned by the gateway when one is created; its table id is saved in
     * onSaveInstanceState so onActivityResult can still look it up after recreation.
     */
    private CloudMediaCollection mCollectionCreated;
    /**
     * Cloud id of the collection last picked from the collection menu, read later by the delete
     * listener and by the edit branch of onAddClickListener.
     */
    private long mCurrentCollectionIdEditing;

    /**
     * Create a new instance of CollectionsFragment, providing "userId"
     * as an argument.
     */
    public static CollectionsFragment newInstance(String userId) {
        CollectionsFragment fragment = new CollectionsFragment();

        // The user id goes in the arguments rather than a field so it survives the fragment being
        // recreated by the system.
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        // get the user id
        Bundle state = getArguments();
        // mUserId must be set before initLoader, since both onCreateLoader callbacks pass it to
        // their loader.
        if (state != null) {
            mUserId = state.getString(ARG_USER_ID);
        }

        // onViewCreated runs before this, so both task names and the completion observer are
        // registered before either loader can report. initLoader reuses an existing loader with
        // the same ID, so after recreation its data is delivered again instead of a new loader
        // being created.
        getLoaderManager().initLoader(LOADER_ID_SMART_COLLECTION, null, mSmartCollectionLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_USER_COLLECTION, null, mUserCollectionLoaderCallbacks);
    }

    @Override
    public void onResume() {
        getActivity().setTitle(R.string.collections);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.f_collections_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here, before onViewStateRestored, which needs the gateway to reload the created
        // collection.
        mCloudMediaGateway = new CloudMediaGateway(getActivity());
        PicassoCollection picassoCollection = PicassoCollection.getInstance();

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.collectionsList);
        // false because the list's content, and so its extent, changes as collections load or are
        // removed.
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter gets this fragment so each holder can target it with the collection menu
        // dialog.
        mAdapter = new ViewEditCollectionsRecyclerAdapter(this, picassoCollection);
        recyclerView.setAdapter(mAdapter);

        mSubject.registerTask(LOADER_SMART_COLLECTION_NAME);
        mSubject.registerTask(LOADER_USER_COLLECTION_NAME);
        // Runs when mSubject reports completion of the registered tasks; both lists are handed
        // over together so the two sections appear at once.
        mSubject.register(new ICompletable() {
            @Override
            public void onComplete() {
                Log.d(TAG, "observable completed");
                // populate the recycler view adapter once both lists are loaded
                mAdapter.setUserCollections(mUserCollections);
                mAdapter.setSmartCollections(mSmartCollections);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items added by the activity or other fragments before inflating this fragment's
        // menu, so only menu_collections shows.
        menu.clear();
        inflater.inflate(R.menu.menu_collections, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
           case R.id.menu_add_collection:
                String editTitle = getResources().getString(R.string.name_collection);
                String editYes = getResources().getString(R.string.create_label);
                String editNo = getResources().getString(R.string.cancel_label);
                // ADD_COLLECTION_REQUEST comes back as requestType so onAddClickListener takes the
                // creation branch; the target is this fragment, which implements the dialog's
                // click listener.
                AddDialogFragment addDialogFragment = AddDialogFragment.newInstance(editTitle, editYes, editNo, ADD_COLLECTION_REQUEST);
                addDialogFragment.setTargetFragment(this, 0);
                addDialogFragment.show(getFragmentManager(), "AddCollection");
                break;
            default:
                break;
        }
        // The super result is returned even when the add item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onViewStateRestored.
        outState.putLong("CollectionId", mCurrentCollectionIdEditing);
        // The table id is written only when a collection was created, so onViewStateRestored
        // checks for the key before reloading it.
        if (mCollectionCreated != null) {
            outState.putInt("CollectionCreatedTableId", mCollectionCreated.getTableId());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentCollectionIdEditing = savedInstanceState.getLong("CollectionId");
            if (savedInstanceState.containsKey("CollectionCreatedTableId")) {
                // Reloads the created collection from the gateway by table id, replacing the
                // object lost with the old instance.
                mCollectionCreated = mCloudMediaGateway.getCollection(savedInstanceState.getInt("CollectionCreatedTableId"));
            }
        }

        // after an invalidate, a new instance of collection fragment is created, but any existing dialog fragments are not replaced.
        // this is overriding the onclick so that the owner after the invalidate is correct.
        Fragment collectionDeleteFragment = getFragmentManager().findFragmentByTag("Collection_Delete");
        // The delete listener is a field of the old instance, so the dialog still showing is given
        // this instance's listener instead.
        if (collectionDeleteFragment != null) {
            ((SimpleDialogFragment)collectionDeleteFragment).setOnOkClick(mDeleteClickListener);
        }
        Fragment editCollectionFragment = getFragmentManager().findFragmentByTag("Edit_Collection");
        if (editCollectionFragment != null) {
            editCollectionFragment.setTargetFragment(this, 0);
        }

        // the context menu should only exist when no other dialog fragments are shown, so just need to reset the target fragment.
        Fragment collectionMenuFragment = getFragmentManager().findFragmentByTag("CollectionMenu");

        if (collectionMenuFragment != null) {
            collectionMenuFragment.setTargetFragment(this, 0);
        }
    }

    /*
     * In CollectionMenuDialogFragment.OnOptionMenuPressed
     */
    @Override
    public void onMenuOptionPressed(int optionMenu, long collectionCloudId, String title) {
        // Stored before the switch so the delete listener and an edit confirmed later both act on
        // this collection.
        mCurrentCollectionIdEditing = collectionCloudId;
        switch (optionMenu) {
            case CollectionMenuDialogFragment.COLLECTION_MENU_DELETE:
                // Shown under tag Collection_Delete, which onViewStateRestored looks up.
                SimpleDialogFragment deleteFragment = SimpleDialogFragment.newInstance(
                        getString(R.string.delete_confirmation_title),
                        getString(R.string.delete_confirmation_body), getString(R.string.ok_label));
                deleteFragment.setOnOkClick(mDeleteClickListener);
                deleteFragment.show(getFragmentManager(), "Collection_Delete");
                break;
            case CollectionMenuDialogFragment.COLLECTION_MENU_EDIT:
                // The current title is passed to the dialog; EDIT_COLLECTION_REQUEST routes its
                // confirmation to the edit branch of onAddClickListener.
                AddDialogFragment editDialogFragment = AddDialogFragment.newInstance("Edit Collection", "OK", "CANCEL", EDIT_COLLECTION_REQUEST, title);
                editDialogFragment.setTargetFragment(this, 0);
                editDialogFragment.show(getFragmentManager(), "Edit_Collection");
            break;
        }
    }

    /**
     * Reads mCurrentCollectionIdEditing when clicked, not when created, so it deletes whichever
     * collection the menu last chose.
     */
    private DialogInterface.OnClickListener mDeleteClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The adapter position is found from the cloud id; the row leaves the list before the
            // gateway deletes the collection.
            final int itemPosition = mAdapter.getItemPosition(mCurrentCollectionIdEditing);
            mAdapter.removeItem(itemPosition);
            mCloudMediaGateway.deleteCollection(mUserId, mCurrentCollectionIdEditing);
        }
    };

    /*
     * In AddDialogFragment.AddDialogFragmentClickListener
     */
    @Override
    public void onAddClickListener(int requestType, String collectionName) {
        switch (requestType) {
            case ADD_COLLECTION_REQUEST:
                Log.d(TAG, "adding new collection with name: " + collectionName);
                // A collection object holding only the user id and name is handed to the gateway;
                // the returned collection is kept for onActivityResult.
                CloudMediaCollection c = new CloudMediaCollection(0L, mUserId, collectionName);
                mCollectionCreated = mCloudMediaGateway.createCollection(mUserId, c);

                // Media selection runs for a result; an OK result adds the chosen media and opens
                // the new collection.
                Intent i = new Intent(getActivity(), SelectMediaActivity.class);
                i.putExtra("EXTRA_GOPRO_USER_ID", mUserId);
                startActivityForResult(i, ADD_TO_COLLECTION_REQUEST_CODE);
                break;

            case EDIT_COLLECTION_REQUEST:
                Log.d(TAG, "editing collection id: " + mCurrentCollectionIdEditing + " with new name: " + collectionName);
                // Renames the collection chosen earlier in onMenuOptionPressed.
                mCloudMediaGateway.updateCollection(mUserId, mCurrentCollectionIdEditing, collectionName);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the SelectMediaActivity result with RESULT_OK is handled; cancels and other request
        // codes are ignored.
        if (requestCode == ADD_TO_COLLECTION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            CloudMediaGateway cloudMediaGateway = new CloudMediaGateway(getActivity());
            // Re-reads the created collection by table id through a new gateway instance and uses
            // that copy's cloud id for the existence check and the media add.
            CloudMediaCollection collection = cloudMediaGateway.getCollection(mCollectionCreated.getTableId());

            if (!cloudMediaGateway.doesCollectionExist(mUserId, collection.getCloudId())) {
                Toast.makeText(getActivity(), R.string.adding_to_collection_not_exist_error, Toast.LENGTH_SHORT).show();
            }
            else {
                long[] checkedMedias = data.getLongArrayExtra("EXTRA_MEDIA_SELECTED");

                android.util.Log.d(TAG, "adding media to collection with id: " + mCollectionCreated.getCloudId() + " num of records: " + checkedMedias.length);

                // When no media was selected nothing is added, but the collection still opens
                // below.
                if (checkedMedias.length > 0)
                    cloudMediaGateway.addMediaToCollection(mUserId, collection.getCloudId(), checkedMedias);

                // Opens the new collection at single-collection level, titled with the name it was
                // created with.
                Intent i = IntentFactory.createCollectionIntent(getActivity(), MediaLibraryListActivity.class,
                    CloudMediaCollectionType.USER.getKey(), MediaLibraryListActivity.HIERARCHY_LEVEL_SINGLE_COLLECTION, collection.getCloudId(), mCollectionCreated.getTitle());
                startActivity(i);
            }
        }
    }

        /**
         * After a screen rotation, the access to the context menu is lost and any dialog fragment created in the context menu will not be reused.
         * The menu is therefore shown as a dialog fragment targeting the containing fragment.
         */
    private static class EditViewCollectionsViewHolder extends CollectionsViewHolder {

        /**
         * Container fragment whose fragment manager shows the menu dialog and which the dialog
         * targets.
         */
        private Fragment mFragmentContainer;
        /**
         * Filled in by onBindCollectionView; the listeners read these fields at click time, so a
         * recycled holder acts on the item bound last.
         */
        private long mCollectionCloudId;
        private String mCollectionTitle;
        public long mPreviewImageCloudId;

        public EditViewCollectionsViewHolder(Fragment fragmentContainer, View itemView, int viewType, int imageHeight, int imageWidth) {
            super(itemView, viewType, imageHeight, imageWidth);
            mFragmentContainer = fragmentContainer;

            // only enable menu for user collections
            CloudMediaCollectionType collectionType = CloudMediaCollectionType.atOrdinal(mViewType);
            // The holder's view type is the ordinal of its CloudMediaCollectionType.
            if (collectionType == CloudMediaCollectionType.USER) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        CollectionMenuDialogFragment collectionMenuDialogFragment = CollectionMenuDialogFragment.
                                newInstance(mCollectionCloudId, mCollectionTitle, mPreviewImageCloudId);
                        // The container fragment implements
                        // CollectionMenuDialogFragment.OnOptionMenuPressed, and CollectionMenu is
                        // the tag onViewStateRestored looks up to re-target this dialog.
                        collectionMenuDialogFragment.setTargetFragment(mFragmentContainer, 0);
                        collectionMenuDialogFragment.show(mFragmentContainer.getFragmentManager(), "CollectionMenu");

                        // the long press event is consumed
                        return true;
                    }
                });

                mMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same dialog as the long press, opened from the menu button.
                        CollectionMenuDialogFragment collectionMenuDialogFragment = CollectionMenuDialogFragment.
                                newInstance(mCollectionCloudId, mCollectionTitle, mPreviewImageCloudId);
                        collectionMenuDialogFragment.setTargetFragment(mFragmentContainer, 0);
                        collectionMenuDialogFragment.show(mFragmentContainer.getFragmentManager(), "CollectionMenu");
                    }
                });
            }
        }

        // used to pass the click event when the item view is clicked
        @Override
        public void onClick(View v) {

            CloudMediaCollectionType collectionType = CloudMediaCollectionType.atOrdinal(mViewType);
            // Define onClick event for user collections
            if (collectionType == CloudMediaCollectionType.USER) {
                // User collections open at single-collection level with the cloud id and title
                // bound last.
                Intent i = IntentFactory.createCollectionIntent(v.getContext(), MediaLibraryListActivity.class,
                        CloudMediaCollectionType.USER.getKey(), MediaLibraryListActivity.HIERARCHY_LEVEL_SINGLE_COLLECTION, mCollectionCloudId, mCollectionTitle);
                v.getContext().startActivity(i);
            }

            // smart collections open the media library filtered by their key
            else {
                String tag;
                int hierarchyLevel;
                // A type that atOrdinal leaves null starts nothing. ALL_MEDIA opens the whole
                // library at HIERARCHY_LEVEL_ALL; any other smart type opens at single-collection
                // level with its key as the tag.
                if (collectionType != null) {
                    tag = collectionType.getKey();
                    if (collectionType == CloudMediaCollectionType.ALL_MEDIA) {
                        hierarchyLevel = MediaLibraryListActivity.HIERARCHY_LEVEL_ALL;
                    }
                    else {
                        hierarchyLevel = MediaLibraryListActivity.HIERARCHY_LEVEL_SINGLE_COLLECTION;
                    }
                    v.getContext().startActivity(IntentFactory.createMediaLibraryIntent(v.getContext(),
                            MediaLibraryListActivity.class, tag, hierarchyLevel));
                }
            }
        }
    }

    private static class ViewEditCollectionsRecyclerAdapter extends CollectionsRecyclerAdapter {
        /**
         * Fragment passed to every holder this adapter creates.
         */
        private Fragment mFragmentContainer;

        public ViewEditCollectionsRecyclerAdapter(Fragment fragment, PicassoCollection picassoCollection) {
            super(picassoCollection);
            mFragmentContainer = fragment;
        }

        /**
         * The animation starts only when a holder is created, not each time a recycled one is
         * rebound. The holder returned is always an EditViewCollectionsViewHolder sharing the base
         * holder's view and image sizes, which the casts in onBindCollectionView rely on.
         */
        @Override
        public CollectionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // creates the view holder to be used and attaches it to a view
            CollectionsViewHolder vh = super.onCreateViewHolder(parent, viewType);

            // adds an animation to the item view
            vh.itemView.startAnimation(AnimationUtils.loadAnimation(mFragmentContainer.getActivity(), R.anim.abc_slide_in_bottom));

            // creates a new holder with the view and passes data from the existing holder
            vh = new EditViewCollectionsViewHolder(mFragmentContainer, vh.itemView, viewType, vh.mImageHeight, vh.mImageWidth);

            return vh;
        }

        @Override
        public void onBindCollectionView(CollectionsViewHolder holder, final int position) {
            super.onBindCollectionView(holder, position);

            // This item supplies the cloud id, title and preview id copied into the holder.
            CollectionListViewInfo viewInfo = getItem(position);

            // The preview id is the first media cloud id, or 0 when the collection has no media.
            CloudMediaCollection collection = viewInfo.getInfo().getCloudMediaCollection();
            ((EditViewCollectionsViewHolder)holder).mCollectionCloudId = collection.getCloudId();
            ((EditViewCollectionsViewHolder)holder).mCollectionTitle = collection.getTitle();
            ((EditViewCollectionsViewHolder)holder).mPreviewImageCloudId = collection.getMediaCloudIds().isEmpty()? 0 : collection.getMediaCloudIds().get(0);

            // Smart collections have no menu, so their menu button is hidden.
            if (viewInfo.getType() != CloudMediaCollectionType.USER) {
                holder.mMenuButton.setVisibility(View.GONE);
            }
        }
    }

    // Callbacks
    private LoaderManager.LoaderCallbacks<List<CloudMediaCollectionViewInfo>> mUserCollectionLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<CloudMediaCollectionViewInfo>>() {

        @Override
        public Loader<List<CloudMediaCollectionViewInfo>> onCreateLoader(int id, Bundle args) {
            // Loads collections for mUserId, which onActivityCreated sets before initLoader.
            return new CloudMediaCollectionLoader(getActivity(), mUserId);
        }

        @Override
        public void onLoadFinished(Loader<List<CloudMediaCollectionViewInfo>> loader, List<CloudMediaCollectionViewInfo> data) {
            // Example: two user collections give three items, the My Collections title at priority
            // 2 and both collections at priority 3.
            ArrayList<CollectionListViewInfo> collectionList = new ArrayList<>();

            // add the section title item
            collectionList.add(new CollectionListViewInfo.Builder().setPriority(LIST_PRIORITY_USER_COLLECTION_TITLE).
                    setTitle(getString(R.string.collection_title_my_collections)).build());

            // wrap each collection with its list priority
            for (CloudMediaCollectionViewInfo c : data) {
                collectionList.add(new CollectionListViewInfo.Builder().setInfo(c).setPriority(LIST_PRIORITY_USER_COLLECTION).build());
            }
            Log.d(TAG, "user collections retrieved");
            mUserCollections = new ArrayList<>(collectionList);
            // Marks this task done on mSubject, whose observer fills the adapter once the smart
            // task has also completed.
            mSubject.taskCompleted(LOADER_USER_COLLECTION_NAME);
        }

        // Nothing is cleared on reset; the last list stays in mUserCollections.
        @Override
        public void onLoaderReset(Loader<List<CloudMediaCollectionViewInfo>> loader) {

        }
    };

    private LoaderManager.LoaderCallbacks<List<CloudMediaSmartCollectionViewInfo>> mSmartCollectionLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<CloudMediaSmartCollectionViewInfo>>() {
        @Override
        public Loader<List<CloudMediaSmartCollectionViewInfo>> onCreateLoader(int id, Bundle args) {
            // Loads the smart collections for mUserId.
            return new CloudMediaSmartCollectionLoader(getActivity(), mUserId);
        }

        @Override
        public void onLoadFinished(Loader<List<CloudMediaSmartCollectionViewInfo>> loader, List<CloudMediaSmartCollectionViewInfo> data) {
            // Example: three smart collections give four items, the Smart Collections title at
            // priority 0 and the three collections at priority 1.
            ArrayList<CollectionListViewInfo> collectionList = new ArrayList<>();

            // add the section title item
            collectionList.add(new CollectionListViewInfo.Builder().setPriority(LIST_PRIORITY_SMART_COLLECTION_TITLE).
                    setTitle(getString(R.string.collection_title_smart_collections)).build());

            // wrap each collection with its list priority
            for (CloudMediaSmartCollectionViewInfo c : data) {
                collectionList.add(new CollectionListViewInfo.Builder().setInfo(c).setPriority(LIST_PRIORITY_SMART_COLLECTION).build());
            }

            mSmartCollections = new ArrayList<>(collectionList);
            Log.d(TAG, "smart collections retrieved");
            mSubject.taskCompleted(LOADER_SMART_COLLECTION_NAME);
        }

        @Override
        public void onLoaderReset(Loader<List<CloudMediaSmartCollectionViewInfo>> loader) {

        }
    };
}
