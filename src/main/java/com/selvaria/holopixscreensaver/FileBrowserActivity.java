/*
 * Shows the albums browser and runs the Repository's background media update around the storage
 * permission and the activity lifecycle. onCreate builds the Repository and checks the permission,
 * starting the update at once if it is held, or later from onRequestPermissionsResult once it is
 * granted. onStart attaches an AlbumsFragment bound to that Repository. onPause records whether an
 * update was running and stops it, onResume restarts it from that record, and onDestroy destroys
 * the Repository; fullscreen fragments from the browser are shown and hidden through the
 * FullscreenFragmentDisplayer methods.
 */
package com.selvaria.holopixscreensaver;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvaria.android.lights.LeiaDisplayManager;
import com.selvaria.android.lights.LeiaSDK;
import com.selvaria.browser.AlbumsFragment;
import com.selvaria.browser.FullscreenFragmentDisplayer;
import com.selvaria.browser.Repository;

import timber.log.Timber;

public class FileBrowserActivity extends AppCompatActivity
        implements FullscreenFragmentDisplayer {

    /**
     * This code is matched in onRequestPermissionsResult to recognise the answer to this
     * activity's own storage request.
     */
    private static final int REQUEST_CODE_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 10;

    private Repository mRepository;
    private boolean mPermissionGranted = false;
    /**
     * True when onPause found the repository in a mode other than IDLE. The flag is not cleared
     * after a restart, because the next onPause overwrites it.
     */
    private boolean mUpdateStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_browser);

        mRepository = new Repository(this);

        permissionCheck();
    }

    @Override
    protected void onStart() {
        super.onStart();

        FragmentManager fm = getSupportFragmentManager();

        // The fragment added on an earlier start stays; one restored after recreation has no
        // repository, so a new one replaces it.
        AlbumsFragment shownFragment = (AlbumsFragment) fm.findFragmentByTag("TAG_ALBUMS_FRAGMENT");
        if (shownFragment != null && shownFragment.getRepository() == mRepository) {
            return;
        }
        AlbumsFragment albumsFragment = new AlbumsFragment();
        albumsFragment.setParameter(mRepository, this);

        // Replace rather than add, so a fragment restored into the container is swapped out
        // instead of having a second one stacked on top of it.
        fm.beginTransaction().replace(R.id.fragment, albumsFragment, "TAG_ALBUMS_FRAGMENT").commit();
    }

    private void permissionCheck() {
        // To obtain directory contents we need the external storage write permission
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Set state
        mPermissionGranted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        // See if the permission has been granted
        if (!mPermissionGranted) {
            // The update does not start on this path; it waits for the user's answer in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_CODE_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
        } else {
            // Access to media files, update in the background
            mRepository.startUpdate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result with exactly one entry is handled, matching the single permission asked
        // for in permissionCheck. A request that Android reports with empty arrays, such as an
        // interrupted dialog, does nothing here, not even the unrecognised-code log.
        if (grantResults.length == 1) {
            if (requestCode == REQUEST_CODE_PERMISSIONS_WRITE_EXTERNAL_STORAGE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mPermissionGranted = true;
                    mRepository.startUpdate();
                } else {
                    // On a denial the update never starts in this activity instance;
                    // permissionCheck only runs again from a new onCreate.
                    Toast.makeText(this, R.string.filebrowser_permission_denied, Toast.LENGTH_LONG).show();
                }
            } else {
                Timber.e( "Unrecognized permission request.");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An update that onPause stopped starts again.
        if (mUpdateStopped) {
            mRepository.startUpdate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        LeiaDisplayManager leiaDisplayManager = LeiaSDK.getDisplayManager(this);
        if (leiaDisplayManager != null) {
            leiaDisplayManager.onPause();
        }

        if (mRepository != null) {
            // The background update stops whenever the activity leaves the foreground; onResume
            // starts it again if it was running.
            mUpdateStopped = mRepository.getWorkMode() != Repository.WorkMode.IDLE;
            mRepository.stopUpdate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mRepository != null) {
            mRepository.destroy();
        }
    }

    @Override
    public void showFullscreenFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // A fragment that is still added, because it was hidden earlier with removeFromView false,
        // is simply shown again. A new fragment is added over the container and put on the back
        // stack, so Back pops it.
        if(fragment.isAdded()) {
            fragmentTransaction.show(fragment);
        } else {
            fragmentTransaction.add(R.id.fragment, fragment, null).addToBackStack(null);
        }

        fragmentTransaction.commit();
    }

    @Override
    public void hideFullscreenFragment(Fragment fragment, boolean removeFromView) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Removing takes the fragment out of the container. Hiding keeps it added, so a later
        // showFullscreenFragment call takes the show branch instead of adding it again.
        if(removeFromView) {
            fragmentTransaction.remove(fragment);
        } else {
            fragmentTransaction.hide(fragment);
        }

        fragmentTransaction.commit();
    }
}
