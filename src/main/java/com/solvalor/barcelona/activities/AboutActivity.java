package com.solvalor.barcelona.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.BarcelonaToolbar;
import com.solvalor.barcelona.BarcelonaToolbarContainer;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.propertyManager.BoolRef;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.propertyManager.StringRef;
import com.solvalor.barcelona.util.Util;

import java.util.Calendar;
import java.util.Locale;

/**
 * Silences warnings from deprecated APIs such as android.preference.PreferenceManager, used in
 * manageModes.
 */
@SuppressWarnings("deprecation")
public class AboutActivity extends BarcelonaActivity {

    /**
     * Number of presses counted in the current tap window of manageModes.
     */
    private int count = 0;
    /**
     * Wall-clock start of the current tap window; zero means no window has started yet.
     */
    private long startMillis = 0;

    /**
     * Convenience method for creating a {@link Intent} for this activity.
     *
     * @param from - The {@link Context} that will launch this {@link BarcelonaActivity}
     * @return An {@link Intent} which when started will launch this {@link BarcelonaActivity}
     */
    public static Intent createIntent(Context from) {
        return new Intent(from, AboutActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate finish " + this.getClass().getName());
        setContentView(R.layout.activity_about);


        // Util.swapColoursForMode picks between the themed background and black, and the result is
        // set on the decor view so it covers the whole window.
        int backgroundColor = Util.swapColoursForMode(ColorRef.APP_BACKGROUND.get(), Color.BLACK);

        getWindow().getDecorView().setBackgroundColor(backgroundColor);

        ViewGroup aboutPaperCell = findViewById(R.id.activity_about_cell_about_paper);
        ViewGroup aboutPostmediaCell = findViewById(R.id.activity_about_cell_about_postmedia);

        // Layouts may omit either cell, so each is configured only when findViewById finds it; the
        // configure methods then look up child views without null checks.
        if (aboutPaperCell != null) {
            configurePaperCell();
        }

        if (aboutPostmediaCell != null) {
            configurePostmediaCell();
        }

        configureToolbar();

        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate finish " + this.getClass().getName());
    }

    /**
     * Applies styling theming to UI elements of the about_cell_paper cell.
     */
    private void configurePaperCell() {

        TextView detailTextView = findViewById(R.id.cell_about_paper_detail_text_view);
        // A null Locale makes String.format apply no localisation; the property name fills the
        // placeholder in the string resource.
        detailTextView.setText(String.format((Locale) null, getResources().getString(R.string.paper_about), StringRef.PROPERTY_NAME.get()));
        detailTextView.setTypeface(FontRef.ABOUT_BODY.get());
        detailTextView.setTextSize(FontSizeRef.ABOUT_BODY.get());

        TextView versionTextView = findViewById(R.id.cell_about_paper_version_text_view);
        versionTextView.setTypeface(FontRef.ABOUT_COPYRIGHT.get());
        versionTextView.setTextSize(FontSizeRef.ABOUT_COPYRIGHT.get());
        versionTextView.setText(Util.getAppVersion());

        int defaultColor = ColorRef.ABOUT.get();
        int textColor = Util.swapColoursForMode(defaultColor, Color.WHITE);
        versionTextView.setTextColor(textColor);
        detailTextView.setTextColor(textColor);

        // Only the version text receives the hidden tap gesture.
        manageModes(versionTextView);
    }

    /**
     * Applies styling theming to UI elements of the about_cell_postmedia cell.
     */
    private void configurePostmediaCell() {

        // Load required views
        ImageView logoImageView = findViewById(R.id.cell_about_postmedia_image_view);

        // Configure the about Postmedia text

        TextView detailTextView = findViewById(R.id.cell_about_postmedia_detail_text_view);
        detailTextView.setText(getResources().getString(R.string.postmedia_about));
        detailTextView.setTypeface(FontRef.ABOUT_BODY.get());
        detailTextView.setTextSize(FontSizeRef.ABOUT_BODY.get());

        // Configure the copyright text
        TextView copyrightTextView = findViewById(R.id.cell_about_postmedia_copyright_text_view);
        copyrightTextView.setText(String.format(
                (Locale) null,
                getResources().getString(R.string.postmedia_copyright),
                getResources().getString(R.string.copyright_symbol),
                getCurrentYear() != null ? getCurrentYear() : ""));
        copyrightTextView.setTypeface(FontRef.ABOUT_COPYRIGHT.get());
        copyrightTextView.setTextSize(FontSizeRef.ABOUT_COPYRIGHT.get());

        // Configure the rights warning text
        TextView rightsReservedTextView = findViewById(R.id.cell_about_postmedia_rights_reserved_text_view);
        rightsReservedTextView.setText(getResources().getString(R.string.postmedia_rights_reserved));
        rightsReservedTextView.setTypeface(FontRef.ABOUT_COPYRIGHT.get());
        rightsReservedTextView.setTextSize(FontSizeRef.ABOUT_COPYRIGHT.get());
        int defaultColor = ColorRef.ABOUT.get();
        int textColor = Util.swapColoursForMode(defaultColor, Color.WHITE);

        detailTextView.setTextColor(textColor);
        rightsReservedTextView.setTextColor(textColor);
        copyrightTextView.setTextColor(textColor);
        // The logo's drawable gets the same tint as the text, so the whole cell uses one colour.
        Util.setDrawableTint(logoImageView.getDrawable(), textColor);
    }

    /**
     * Configures the toolbar in this activity.
     */
    private void configureToolbar() {

        // Configure the toolbar
        BarcelonaToolbarContainer barcelonaToolbarContainer = findViewById(R.id.activity_about_toolbar_wrapper);
        barcelonaToolbarContainer.setMastheadVisible(false);
        BarcelonaToolbar barcelonaToolbar = barcelonaToolbarContainer.findViewById(R.id.barcelona_toolbar);

        // Configure the toolbar text
        TextView toolbarTextView = barcelonaToolbarContainer.findViewById(
                R.id.barcelona_toolbar_container_title_text_view);
        toolbarTextView.setVisibility(View.VISIBLE);

        // toUpperCase() with no argument uses the device's default locale, so the uppercased title
        // can differ between locales.
        String title = BoolRef.SETTINGS_ABOUT_TITLE_ALL_UPPERCASE.get()
                ? getResources().getString(R.string.about_header).toUpperCase()
                : getResources().getString(R.string.about_header);

        barcelonaToolbarContainer.applyTitleTextAttributes(
                title,
                FontRef.SECTION_NAVBAR_TITLE.get(),
                FontSizeRef.SECTION_NAVBAR_TITLE.get(),
                Util.swapColoursForMode(ColorRef.NAVIGATION_BAR_TINT.get(), Color.WHITE)
                , true
        );

        // setSupportActionBar must run before getSupportActionBar returns this toolbar's action
        // bar. Its own title is turned off because the container's title text view shows the
        // title.
        if (barcelonaToolbar != null) {
            setSupportActionBar(barcelonaToolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            Util.tintToolbarBackButton(actionBar, this);
        }
    }

    /**
     * Returns a String value for the current system calendar year. In the event an exception is encountered it is
     * logged and a null String value is returned.
     *
     * @return A String value of the current calendar year or null if an error is encountered
     */
    private String getCurrentYear() {
        String result = null;

        // Calendar.getInstance uses the default time zone and locale, so the year follows the
        // device's settings.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        try {
            result = Integer.toString(year);
        } catch (Exception e) {
            Log.w("Unable to determine the current calendar year from calendar year %d", year);
        }
        return result;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void manageModes(TextView view) {
        // Six taps within three seconds toggle the manual debug mode
        view.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                final long millis = System.currentTimeMillis();
                if(startMillis != 0 && (millis - startMillis <= 3000L)) {
                    ++count;
                }else {
                    count = 1;
                    startMillis = millis;
                }

                // Only the press that makes the count exactly 6 toggles. A seventh press in the
                // same window makes it 7 and does nothing, and the next press after the window
                // starts again at 1.
                if (count == 6) {
                    BarcelonaApplication app = BarcelonaApplication.getApplication();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
                    SharedPreferences.Editor editor = pref.edit();

                    // Reads the current flag, defaulting to false, and stores its inverse under
                    // the same key.
                    boolean debugMode = pref.getBoolean(app.getString(R.string.barcelona_tweak_manual_debug_mode), false);
                    editor.putBoolean(app.getString(R.string.barcelona_tweak_manual_debug_mode), !debugMode);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so the relaunched activity already sees the new value.
                    editor.apply();

                    // restart the app for the changes to take effect
                    Intent restartIntent = new Intent(app, MainActivity.class);
                    // NEW_TASK is required because the launch goes through the application context
                    // rather than an activity.
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(restartIntent);
                }
                // ACTION_DOWN is consumed by returning true; every other action returns false and
                // passes on to the view's own touch handling.
                return true;
            }
            return false;
        });
    }

}
