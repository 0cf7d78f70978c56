/*
 * Callback receiving the clicked header item and its position.
 */
package com.selvaria.browser;

public interface HeaderClickListener {

    void onHeaderClicked(HeaderObject headerObject, int position);
}
