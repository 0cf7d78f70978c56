package com.selvaria.browser;

import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

/**
 * Room generates this class. LiveData queries run off the main thread and emit again whenever the
 * queried tables change.
 */
@Dao
public abstract class MediaDao {

    /***************************************************************************************************
     * Gets the media items in the database
     **************************************************************************************************/

    /**
     * @return The media items/folders that are stored in the database.
     */
    @Query("SELECT * FROM storedmediaentity "
            + "INNER JOIN storedmediafolderentity "
            + "ON storedmediafolderentity.id = storedmediaentity.folderId "
            + "ORDER BY lastModified DESC")
    abstract public LiveData<List<MediaEntity>> getStoredMediaObject();

    /**
     * @return The media items/folders that are stored in the database.
     */
    @Query("SELECT * FROM storedmediaentity "
            + "INNER JOIN storedmediafolderentity "
            + "ON storedmediafolderentity.id = storedmediaentity.folderId "
            + "WHERE storedmediafolderentity.name IN (:folders)"
            + "ORDER BY lastModified DESC")
    abstract public LiveData<List<MediaEntity>> getStoredMediaObject(String[] folders);

    /**
     * The inner join drops media whose folderId has no folder row. Like every list here, results
     * are newest first by lastModified.
     */
    @Query("SELECT * FROM storedmediaentity "
            + "INNER JOIN storedmediafolderentity "
            + "ON storedmediafolderentity.id = storedmediaentity.folderId "
            + "WHERE mediaType = 'image' "
            + "ORDER BY lastModified DESC")
    abstract public LiveData<List<MediaEntity>> getAllImages();

    @Query("SELECT * FROM storedmediaentity "
            + "INNER JOIN storedmediafolderentity "
            + "ON storedmediafolderentity.id = storedmediaentity.folderId "
            + "WHERE mediaType = 'video' "
            + "ORDER BY lastModified DESC")
    abstract public LiveData<List<MediaEntity>> getAllVideos();

    /**
     * The bucket is selected by folderId, not by folder name; the overload taking folder names
     * does that instead.
     */
    @Query("SELECT * FROM storedmediaentity "
            + "INNER JOIN storedmediafolderentity "
            + "ON storedmediafolderentity.id = storedmediaentity.folderId "
            + "WHERE folderId = :mediaFolderId "
            + "ORDER BY lastModified DESC")
    abstract public LiveData<List<MediaEntity>> getMediaObjectInBucket(long mediaFolderId);

    /** Get all the available folderId for various albums stored in the DB */
    @Query("SELECT DISTINCT folderId FROM StoredMediaEntity")
    abstract public LiveData<List<AlbumDirectoryObserver.BucketTuple>> getDistinctAlbumId();

    /** Get the total count of available MediaObject under given album: Video + Images */
    @Query("SELECT COUNT(*) FROM StoredMediaEntity WHERE StoredMediaEntity.folderId = :albumId" )
    abstract public LiveData<Integer> getItemCount(long albumId);

    /** Get the latest URI of the image file*/
    @Query("select fileUri from StoredMediaEntity where mediaType= 'image' ORDER BY lastModified DESC LIMIT 1")
     abstract public LiveData<Uri> getLatestImage();

    /** Get the latest URI of the video file*/
    @Query("select fileUri from StoredMediaEntity where mediaType= 'video' ORDER BY lastModified DESC LIMIT 1")
     abstract public LiveData<Uri> getLatestVideo();

    /**
     * The newest item in the album is its cover. When the album is empty, the LiveData value is
     * null.
     */
    @Query("SELECT fileUri FROM StoredMediaEntity WHERE folderId = :albumId ORDER BY lastModified DESC LIMIT 1")
    abstract public LiveData<Uri> getAlbumCover(long albumId);

    /**
     * Clears the database and replaces it with the data in the provided list of items
     *
     * @param data The media files to store in the database.
     */
    @Transaction
    public void replaceAll(List<MediaEntity> data) {
        // Both steps run in one transaction, so observers never see the empty table between them.
        // A failure in the insert rolls back the delete.
        deleteAll();
        // With REPLACE, duplicate keys in the list do not abort the insert; the later entry wins.
        insertList(data);
    }

    /**
     * Inserts the provided media files into the database.
     *
     * @param mediaEntityList The list to store in the database.
     */
    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract public void insertList(List<MediaEntity> mediaEntityList);

    /**
     * Inserts the provided media file into the database.
     *
     * @param mediaEntity The item to insert in the database.
     */
    @Transaction
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract public void insert(MediaEntity mediaEntity);

    /**
     * Removes all items from the database.
     */
    @Transaction
    @Query("DELETE FROM storedmediaentity")
    abstract public void deleteAll();

    /** Delete the MediaObject identified by the given ID */
    @Transaction
    @Query("DELETE FROM StoredMediaEntity WHERE id = :id")
    abstract public void deleteMediaById(int id);
}
