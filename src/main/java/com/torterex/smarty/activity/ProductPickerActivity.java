/*
 * Hosts a product picker fragment full screen, seeded with the product ids the caller passed in,
 * and turns each selection callback into an activity result carrying the chosen ids. The same
 * extra key carries ids in and out, and the activity closes itself if the account changes while
 * paused.
 */
package com.torterex.smarty.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torterex.cloud.adapter.mediaService.model.GoProProduct;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.dialog.ProductPickerDialogFragment;

import java.util.ArrayList;

/**
 * Showing a list of products for customer to select.
 */
public class ProductPickerActivity extends SmartyActivityBase
        implements ProductPickerDialogFragment.ProductsSelectedListener {
    private static final String TAG = ProductPickerActivity.class.getSimpleName();
        
    /**
     * Holds an ArrayList<Long> both in the launching intent, as preselected ids, and in the result
     * intent, as chosen ids.
     */
    public static final String EXTRA_SELECTED_ITEM_IDS = "selected_item_ids";
        
    public static final int REQUEST_CODE_ITEMS_SELECTED = 200;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_product_picker);

        // On recreation the fragment manager restores the picker, so adding it again would stack a
        // second copy.
        if (savedInstanceState == null) {
        	
            ProductPickerDialogFragment fragment = ProductPickerDialogFragment.newInstance(
            		(ArrayList<Long>) getIntent().getSerializableExtra(EXTRA_SELECTED_ITEM_IDS), false);
            	
            getSupportFragmentManager().beginTransaction()
                .add(R.id.product_picker_root, fragment, "Product_Picker")
                .commit();
        }
    }

	@Override
	protected void onGoProUserChangedWhilePaused(String newGoProUserId) {
		finish();
	}

	@Override
	public void onProductsSelected(ArrayList<GoProProduct> productList) {
		Log.d(TAG, "onProductsSelected");

       // Pass result back to parent
       Intent resultIntent = new Intent();
       
       // For example, products with ids 3 and 7 give [3, 7]; an empty selection still puts an
       // empty list in the result.
       ArrayList<Long> productIds = new ArrayList<Long>();
       
       for (GoProProduct product : productList) {
    	   productIds.add(product.getProductId());
       }
       
       resultIntent.putExtra(EXTRA_SELECTED_ITEM_IDS, productIds);
       setResult(RESULT_OK, resultIntent);

	}
}
