package com.solvalor.barcelona.activities;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities. The Up button finishes the activity, going back to whatever
 * launched it; every other menu item goes to menuItemClicked.
 */
public abstract class BarcelonaActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes instead of navigating to a parent activity, so the back stack decides
            // where the user lands.
            finish();
            return true;
        }

        menuItemClicked(item);
        // The superclass's answer is returned, so menuItemClicked cannot mark an item as handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called for every menu item other than Up. Does nothing unless overridden.
     */
    public void menuItemClicked(MenuItem menuItem) {
    }
}
