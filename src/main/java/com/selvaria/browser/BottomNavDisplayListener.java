/*
 * Callback for showing or hiding the bottom navigator together with the currently selected items.
 */
package com.selvaria.browser;

import java.util.List;

public interface BottomNavDisplayListener {
    void displayBottomNavigator(boolean visibility, List<GalleryObject> selectedItemsList);
}
