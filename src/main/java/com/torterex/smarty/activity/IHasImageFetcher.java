/*
 * Lets a component expose the image fetcher that loads thumbnails for items carrying a thumbnail
 * URI.
 */
package com.torterex.smarty.activity;

import com.torterex.smarty.domain.applogic.mediaLibrary.ImageFetcherBase;
import com.torterex.smarty.domain.model.mediaLibrary.IHasThumbnailUri;

public interface IHasImageFetcher<T extends IHasThumbnailUri> {
    ImageFetcherBase<T> getImageFetcher();
}
