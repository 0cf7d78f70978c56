/*
 * Declares Room access to selected_image_table. Inserts replace rows on conflict and update aborts
 * on conflict. findAll yields an observable list sorted by mIndex, while findAllDream returns the
 * rows once, synchronously, in no stated order.
 */
package com.selvaria.selectedimage;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface SelectedImagePathDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveAll(List<SelectedImageObject> paths);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(SelectedImageObject path);

    @Delete()
    void delete(List<SelectedImageObject> paths);

    @Update(onConflict = OnConflictStrategy.ABORT)
    void update(SelectedImageObject path);

    @Query(value = "SELECT * FROM selected_image_table ORDER BY mIndex ASC")
    LiveData<List<SelectedImageObject>> findAll();

    @Query(value = "SELECT * FROM selected_image_table")
    List<SelectedImageObject> findAllDream();
}
