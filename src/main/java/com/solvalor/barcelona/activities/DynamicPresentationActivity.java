package com.solvalor.barcelona.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvalor.barcelona.BarcelonaToolbar;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.activities.dynamic.DynamicFragmentController;
import com.solvalor.barcelona.activities.dynamic.PresentationSource;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.util.Util;

/**
 * A BarcelonaActivity that displays a Fragment based on a PresentationSource object.
 */
public class DynamicPresentationActivity extends BarcelonaActivity {

    /**
     * Prefixing with the class name keeps this extra key distinct from other activities' keys.
     */
    private static final String INTENT_KEY_PRESENTATION_SOURCE = DynamicPresentationActivity.class.getName() +
            ".INTENT_KEY_PRESENTATION_SOURCE";

    private DynamicFragmentController dynamicFragmentController;

    /**
     * Returns a new Intent object to start the Activity which will handle the PresentationSource.
     *
     * @param context   The Context which is building the new scene.
     * @param source    The PresentationSource object that holds data for the new scene.
     * @return The new Intent to start the Activity.
     */
    public static Intent newIntent(final Context context, final PresentationSource source) {
        Intent intent = new Intent(context, DynamicPresentationActivity.class);
        return intent.putExtra(INTENT_KEY_PRESENTATION_SOURCE, source);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate start " + this.getClass().getName());

        setContentView(R.layout.activity_dynamic);

        getWindow().getDecorView().setBackgroundColor(ColorRef.APP_BACKGROUND.get());


        //Retrieve essential extras from the intent.
        PresentationSource source = (PresentationSource) getIntent().getSerializableExtra(INTENT_KEY_PRESENTATION_SOURCE);

        //Build and initialize a DynamicFragmentController.
        dynamicFragmentController = new DynamicFragmentController();

        // Inner-class delegate bound to this controller, given the ids of the fragment container,
        // status view and toolbar container in activity_dynamic.
        DynamicFragmentController.DefaultDynamicFragmentControllerDelegate delegate =
                dynamicFragmentController.new DefaultDynamicFragmentControllerDelegate(
                        this,
                        R.id.activity_dynamic_presentation_fragment_container,
                        R.id.activity_dynamic_presentation_status_view,
                        R.id.activity_dynamic_presentation_toolbar_container);

        BarcelonaToolbar barcelonaToolbar = findViewById(R.id.barcelona_toolbar);
        // The action bar must be set up before initialize, which gets the toolbar container
        // through the delegate.
        if (barcelonaToolbar != null) {
            setSupportActionBar(barcelonaToolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                Util.tintToolbarBackButton(actionBar, this);
            }
        }

        // Order matters: initialize before attaching the reload handler and loading the fragment,
        // as both use the delegate and source.
        dynamicFragmentController.initialize(delegate, source);

        dynamicFragmentController.attachDefaultReloadHandler(R.id.activity_dynamic_presentation_status_view);

        //Load the fragment and start the action.
        dynamicFragmentController.loadFragment();

        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate finish " + this.getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing and dropping the controller ends its work once the activity is destroyed.
        dynamicFragmentController.close();
        dynamicFragmentController = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle clicking of the up button
        if (item.getItemId() == android.R.id.home) {
            // Up simply finishes, going back to whatever launched this activity rather than a
            // fixed parent.
            finish();
            return true;
        }

        // All other items are not handled here
        return false;
    }

}
