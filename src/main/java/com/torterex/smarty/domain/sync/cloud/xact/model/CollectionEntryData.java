/*
 * Immutable pair of cloud ids linking one media item to one collection, fixed at construction and
 * read back through getters.
 */
package com.torterex.smarty.domain.sync.cloud.xact.model;

public class CollectionEntryData {
	private final long CollectionCloudId;
	private final long MediaCloudId;

	public CollectionEntryData(long collectionCloudId, long mediaCloudId) {
		CollectionCloudId = collectionCloudId;
		MediaCloudId = mediaCloudId;
	}

	public long getCollectionCloudId() {
		return CollectionCloudId;
	}

	public long getMediaCloudId() {
		return MediaCloudId;
	}
	
}
