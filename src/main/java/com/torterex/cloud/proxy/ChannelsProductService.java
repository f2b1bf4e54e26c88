/*
 * Describes the product list endpoint at /v1/products.json in two forms: a blocking call that
 * returns the list, or a void call that delivers it to a Callback.
 */
package com.torterex.cloud.proxy;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;

public interface ChannelsProductService {

    static final String TAG = ChannelsProductService.class.getSimpleName();

    @GET("/v1/products.json")
    public List<GoProProductInfo> getGoProProducts();

    @GET("/v1/products.json")
    public void getGoProProducts(Callback<List<GoProProductInfo>> callback);

    class GoProProductInfo {

        public static class ImageDetails {
            public int h, w;
            public String image;
        }

        public static class ProductImage {
            /**
             * Five size slots, each an ImageDetails with the same h, w and image fields.
             */
            public ImageDetails xs, s, m, l, xl;
        }

        public int buy_id;
        public String title;
        public ProductImage thumbnail;
    }

}
