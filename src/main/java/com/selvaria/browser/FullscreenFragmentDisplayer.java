package com.selvaria.browser;

import androidx.fragment.app.Fragment;

/**
 * Interface letting a Fragment ask its hosting Activity to show or hide a fullscreen Fragment.
 */
public interface FullscreenFragmentDisplayer {

    void showFullscreenFragment(final Fragment mediaFullscreenFragment);
    /**
     * When animated is false, the Fragment is hidden without a transition.
     */
    void hideFullscreenFragment(final Fragment mediaFullscreenFragment, boolean animated);
}
