/*
 * Routes a clicked menu item by its id: the add-section id goes to addSectionItemClicked, the
 * share id to shareItemClicked, and any other id is ignored. The other private handlers are not
 * called from this class.
 */
package com.solvalor.barcelona;

import android.view.MenuItem;

/**
 * Performs the logic associated with a menu item being clicked.
 */
public class MenuItemClickHandler {

    public MenuItemClickHandler() {

    }

    public void menuItemClicked(MenuItem menuItem) {
        int menuItemId = menuItem.getItemId();
        if (menuItemId == R.id.newsFeedSection_addSection_MenuItem) {
            addSectionItemClicked();
        } else if (menuItemId == R.id.share_MenuItem) {
            shareItemClicked();
        }
    }

    private void accountItemClicked() {

    }

    private void addSectionItemClicked() {

    }

    private void newsfeedTopicsItemClicked() {

    }

    private void notificationsItemClicked() {

    }

    private void shareItemClicked() {

    }

    private void saveItemClicked() { }

    private void textSizeItemClicked() { }

    private void subscriptionItemClicked() { }
}
