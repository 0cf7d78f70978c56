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
     * With LIKE, '%' and '_' in a path act as wildcards, and SQLite compares ASCII letters
     * case-insensitively.
     */
    @Query("SELECT * FROM VideoMetadata WHERE filename LIKE :filename LIMIT 1")
    VideoMetadata findByName(String filename);
}
