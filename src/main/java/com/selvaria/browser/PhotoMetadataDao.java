/*
 * Exact-uri lookup and insertion of PhotoMetadata rows.
 */
package com.selvaria.browser;

public interface PhotoMetadataDao {
    PhotoMetadata findByName(String uri);

    void insert(PhotoMetadata photo);
}
