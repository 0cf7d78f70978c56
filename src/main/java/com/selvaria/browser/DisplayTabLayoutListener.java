/*
 * Callback taking one flag for whether the tab layout is displayed.
 */
package com.selvaria.browser;

public interface DisplayTabLayoutListener {
    void displayTabLayout(boolean display);
}
