/*
 * Lets the user pick several products from a grid and hands the picked list back to the host
 * activity. newInstance packs the preselected product ids and a show-as-dialog flag into the
 * arguments. onCreate applies the flag, and onViewCreated reads the ids, connects the grid to a
 * GearAdapter and starts the gear loader. When the loader delivers, the adapter gets the list and
 * each row whose product id was preselected is checked. Pressing Done or releasing Back collects
 * the checked rows and passes them to the activity, which must implement ProductsSelectedListener,
 * then finishes that activity.
 */
package com.torterex.smarty.activity.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torterex.cloud.adapter.mediaService.model.GoProProduct;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.loader.cloud.GearListLoader;
import com.torterex.smarty.domain.network.PicassoCollection;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Presents a list and dialogfragment to users so they can select their gear
 */
public class ProductPickerDialogFragment extends DialogFragment {

    private static final String TAG = ProductPickerDialogFragment.class.getSimpleName();
    private static final int LOADER_GEAR = 0;

    private GridView mGearGrid;
    private GearAdapter mGridAdapter;
    private ArrayList<Long> mPickedProductIds;
    

    /**
     * Interface used to notify parent activity that products have been selected
     */
    public interface ProductsSelectedListener {
        public void onProductsSelected(ArrayList<GoProProduct> products);
    }
    
    /**
     * The ids travel as a Serializable ArrayList and are later searched with contains in
     * onLoadFinished, so pass a list, even an empty one, rather than null.
     */
    public static ProductPickerDialogFragment newInstance(ArrayList<Long> selectedItems, boolean showAsDialog) {
        ProductPickerDialogFragment f = new ProductPickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("selected_items", selectedItems);
        bundle.putBoolean("show_as_dialog", showAsDialog);
        f.setArguments(bundle);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle parent = getArguments();
        
        setHasOptionsMenu(true);
        if (parent != null) {
            // Defaults to dialog mode when the flag is missing; with false the fragment is shown
            // as an ordinary embedded view instead of a dialog window.
            setShowsDialog(parent.getBoolean("show_as_dialog", true));
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_product_picker, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mPickedProductIds = (ArrayList<Long>) getArguments().getSerializable("selected_items");
        
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        mGearGrid = (GridView) view.findViewById(R.id.gear_grid);
        mGridAdapter = new GearAdapter(inflater, PicassoCollection.getInstance());
        mGearGrid.setAdapter(mGridAdapter);
        // Multiple-choice mode is what makes the grid keep the per-position checked state that
        // selectProducts reads and onLoadFinished sets.
        mGearGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

        // get list of gear
        getLoaderManager().initLoader(LOADER_GEAR, null, mGearLoaderCallbacks);
        
        // The root view must be focusable in touch mode to receive key events through its
        // OnKeyListener.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP handles each press once rather than on both down and
                // up; returning false leaves the event unconsumed, so normal Back handling still
                // runs after the selection is delivered.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    selectProducts();
                }
                return false;
            }
        });
        
        Button btnDone = (Button) view.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                selectProducts();
            }
        });
    }
    
    /**
     * Parses the selected products, sends them back to user's activity
     * Finishes itself
     */
    private void selectProducts() {
        long[] checkedItemIds = mGearGrid.getCheckedItemIds();
        SparseBooleanArray checkedItemPositions = mGearGrid.getCheckedItemPositions();
        ArrayList<GoProProduct> selectedProducts = new ArrayList<GoProProduct>();
        
        // The sparse array can keep a position mapped to false once its row is unchecked, so only
        // true entries count; for example {0:true, 2:false, 3:true} yields the products at
        // positions 0 and 3, in key order.
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            if (checkedItemPositions.valueAt(i)) {
                int position = checkedItemPositions.keyAt(i);
                selectedProducts.add(mGridAdapter.getItem(position));
            }
        }
        
        // The cast throws ClassCastException unless the host activity implements
        // ProductsSelectedListener, and afterwards the whole activity is finished, not just this
        // fragment.
        ProductsSelectedListener listener = (ProductsSelectedListener) getActivity();
        listener.onProductsSelected(selectedProducts);
        getActivity().finish();
    }
    
    /**
     * Listener for loading the list of gear and checking the previously picked products
     */
    private LoaderManager.LoaderCallbacks<List<GoProProduct>> mGearLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<GoProProduct>>() {

        @Override
        public Loader<List<GoProProduct>> onCreateLoader(int id, Bundle args) {
            return new GearListLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<GoProProduct>> loader, List<GoProProduct> data) {
            // The adapter keeps the loader's list itself, so notifyDataSetChanged is needed before
            // the grid shows it.
            mGridAdapter.setNewProductList(data);
            mGridAdapter.notifyDataSetChanged();
            
            // Each position is cleared first and rechecked only if its product id is among the
            // argument ids, so every delivery resets the checks to the original preselection; with
            // 3 products and only the second one's id picked, just position 1 ends up checked.
            for( int i = 0; i < data.size(); i++ ) {
                mGearGrid.setItemChecked(i, false);
                
                if (mPickedProductIds.contains(data.get(i).getProductId())) {
                    mGearGrid.setItemChecked(i, true);
                }
                
            }
        }

        @Override
        public void onLoaderReset(Loader<List<GoProProduct>> loader) {
            // nothing to do
        }
    };
    

    /**
     * Adapter over a replaceable product list whose item ids are the product ids; because
     * hasStableIds returns true, the grid can report checked rows by id.
     */
    public static class GearAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<GoProProduct> mProductList = new ArrayList<GoProProduct>();
        private Map<String, String> mPicassoCloudIdMap;
        private Picasso mPicasso;
        
        public GearAdapter(LayoutInflater inflater, PicassoCollection picassos) {
            mInflater = inflater;
            mPicassoCloudIdMap = picassos.getCloudIdMap();
            mPicasso = picassos.getCloudPicasso();
        }
        
        /**
         * Stores the reference as given, so callers must call notifyDataSetChanged afterwards, and
         * getCount needs a non-null list.
         */
        public void setNewProductList(List<GoProProduct> products){
            mProductList = products;
        }
        
        @Override
        public int getCount() {
            return mProductList.size();
        }

        @Override
        public GoProProduct getItem(int position) {
            return mProductList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mProductList.get(position).getProductId();
        }        
        @Override
        public boolean hasStableIds() {
            return true;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each branch below must overwrite the thumbnail and the name
            // left by the previous product.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listitem_product, parent, false);
            }
            
            GoProProduct product = mProductList.get(position);
            
            ImageView gearThumb = (ImageView) convertView
                    .findViewById(R.id.gear_thumbnail);

            if (!TextUtils.isEmpty(product.getThumbnailUrl())) {
                Log.d(TAG, "loading: " + product.getThumbnailUrl());
                // The URL is mapped to the product id in the map shared through PicassoCollection
                // before the load starts, and the request is tagged with TAG.
                mPicassoCloudIdMap.put(product.getThumbnailUrl(), String.valueOf(product.getProductId()));
                mPicasso
                        .load(product.getThumbnailUrl())
                        .tag(TAG)
                        .error(R.drawable.product_image_fail).into(gearThumb);
            } else {
                // Without a URL, any pending load for this recycled ImageView is cancelled and the
                // image is cleared, so neither a late result nor the old picture appears on this
                // product.
                mPicasso.cancelRequest(gearThumb);
                gearThumb.setImageDrawable(null);
            }

            TextView gearName = (TextView) convertView.findViewById(R.id.gear_name);
            gearName.setText(product.getName());
            
            return convertView;
        }
        
    }

}
