/*
 * Backs the selected-image screen. It reads the stored selection through the DAO as LiveData,
 * keeps an in-memory list of items marked for deletion and exposes whether selection mode is on.
 * toggleDeleteList adds or removes marks and flips selectable as the list leaves or reaches empty.
 * deletePosts hands the marks to a single worker thread, which removes them from the database.
 */
package com.selvaria.selectedimage;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selvaria.browser.GalleryObject;
import com.selvaria.browser.MediaObject;
import com.selvaria.browser.MediaRoomDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SelectedImageViewModel extends AndroidViewModel {

    private SelectedImagePathDao mSelectedImagePathDao;
    private MutableLiveData<Boolean> selectable;

    List<SelectedImageObject> deleteImageList;
    private ExecutorService executorService;


    public SelectedImageViewModel(Application application) {
        super(application);
        MediaRoomDatabase db = MediaRoomDatabase.getDatabase(application);
        mSelectedImagePathDao = db.selectedImagePathDao();
        executorService = Executors.newSingleThreadExecutor();
        deleteImageList = new ArrayList<>();
        selectable = new MutableLiveData<>();
        // The initial false is delivered later on the main thread rather than set at once.
        selectable.postValue(false);

    }

    public LiveData<List<SelectedImageObject>> getAllPosts() {
        return mSelectedImagePathDao.findAll();
    }

    public void deletePosts() {
        // The worker deletes a copy taken here, and the marks are cleared here, so the list is
        // touched only on the caller's thread and marks made meanwhile stay.
        List<SelectedImageObject> marked = new ArrayList<>(deleteImageList);
        clearDeleteList();
        executorService.execute(() -> {
            mSelectedImagePathDao.delete(marked);
        });
    }

    public void toggleDeleteList(GalleryObject image) {
        // A GalleryObject that is not a MediaObject throws ClassCastException here.
        MediaObject imageObject = (MediaObject) image;
        if (imageObject.getUri() != null) {
            // Example: with no marks, toggling image A posts true and adds A. Toggling A again
            // removes it, the list is empty, and false is posted below.
            if (deleteImageList.size() == 0) {
                selectable.postValue(true);
            }
            SelectedImageObject selectedImageObject = new SelectedImageObject(imageObject.getUri());
            if (deleteImageList.contains(selectedImageObject)) {
                deleteImageList.remove(selectedImageObject);
            } else {
                deleteImageList.add(selectedImageObject);
            }
        }
        // This also runs for a null Uri, so tapping such an item with no marks keeps selectable
        // false.
        if (deleteImageList.size() == 0) {
            selectable.postValue(false);
        }

    }

    public List<SelectedImageObject> getDeleteList() {
        // Returns the live list, not a copy, so holders see later toggles and clears.
        return deleteImageList;
    }

    public MutableLiveData<Boolean> isSelectable() {
        return selectable;
    }

    public void clearDeleteList() {
        deleteImageList.clear();
        selectable.postValue(false);
    }

    @Override
    protected void onCleared() {
        // Deletes already submitted still run; the worker thread ends after them.
        executorService.shutdown();
    }
}
