package com.selvaria.browser;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface VideoMetadataDao {
    /**
     * A row with the same filename key is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(VideoMetadata videoMetadata);

    /**
     * Only the row whose filename is exactly the given path matches.
     */
    @Query("SELECT * FROM VideoMetadata WHERE filename = :filename LIMIT 1")
    VideoMetadata findByName(String filename);
}
