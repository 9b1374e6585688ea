/*
 * Shows one of three overlays for a content area: a loading spinner, an error or no-content panel
 * with a reload button, or nothing at all. setStatus records when the status last changed and
 * calls updateAppearance. updateAppearance shows the spinner only once the status has been LOADING
 * for loadAppearanceDelayMillis; until then it posts a delayed re-check to itself. The child views
 * are looked up and styled in onFinishInflate, so that has to run before any status change.
 * applyMediaDetailStyling can afterwards swap the themed colours for a black-and-white scheme.
 */
package com.solvalor.barcelona;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.common.base.Optional;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.util.Util;

/**
 * A view for showing the current 'status' (loading, loaded etc). The view has a 'no content' mode that can contain a
 * reload button.
 */
public class StatusView extends FrameLayout {

    /**
     * Corner radius handed to Util.makeButtonRound for the reload button by both styling methods.
     */
    private static final int RELOAD_BUTTON_CORNER_RADIUS = 0;

    /**
     * Each value maps to one appearance in updateAppearance. LOADING shows the spinner after the
     * delay, ERROR and NO_CONTENT both show the same message-and-button panel, and HIDDEN sets the
     * whole view GONE.
     */
    public enum Status {
        ERROR,
        NO_CONTENT,
        LOADING,
        HIDDEN
    }

    public interface ReloadListener {
        void requestReload();
    }

    // UI
    private ContentLoadingView contentLoadingView;
    private LinearLayout noContentViewContainer;

    // State
    private Status status = Status.HIDDEN;
    /**
     * Absent until setReloadListener gets a non-null listener; passing null clears it again, and
     * button clicks then do nothing.
     */
    private Optional<ReloadListener> reloadListener = Optional.absent();
    /**
     * How long LOADING must last before the spinner appears, in milliseconds; a new value is only
     * read on the next updateAppearance call.
     */
    private long loadAppearanceDelayMillis = 500;
    /**
     * Elapsed-realtime stamp of the last real status change, which updateAppearance measures the
     * delay from.
     */
    private long statusLastChangedAtMillis = Long.MIN_VALUE;

    public StatusView(Context context) {
        super(context);
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Lookup the views
        Button noContentViewReloadButton = findViewById(R.id.no_content_view_button_reload);
        // These fields are first assigned here, and updateAppearance dereferences them, so
        // setStatus must not be called before inflation finishes.
        contentLoadingView = findViewById(R.id.no_content_view_loading_view);
        noContentViewContainer = findViewById(R.id.no_content_view_container_linear_layout);

        noContentViewReloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after inflation still takes
                // effect.
                if (reloadListener.isPresent()) {
                    reloadListener.get().requestReload();
                }
            }
        });

        // Style the views
        applyStyling();

        // Force an appearance update since we now have the view's
        updateAppearance();
    }

    public long getLoadAppearanceDelayMillis() {
        return loadAppearanceDelayMillis;
    }

    public void setLoadAppearanceDelayMillis(long loadAppearanceDelayMillis) {
        this.loadAppearanceDelayMillis = loadAppearanceDelayMillis;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status newStatus) {
        // Setting the same status again is ignored, so repeated LOADING calls do not restart the
        // delay timer.
        if (status != newStatus) {
            statusLastChangedAtMillis = SystemClock.elapsedRealtime();
            status = newStatus;
            updateAppearance();
        }
    }

    private void updateAppearance() {

        long now = SystemClock.elapsedRealtime();
        // This is the time still to wait before the spinner may show. With the default delay of
        // 500 and a change 200 ms ago, waitPeriod is 300, so the spinner stays off and a re-check
        // is posted for 310 ms later.
        long waitPeriod = loadAppearanceDelayMillis - (now - statusLastChangedAtMillis);
        boolean showLoading = (status == Status.LOADING) && (waitPeriod <= 0);

        contentLoadingView.showLoading(showLoading);
        // INVISIBLE rather than GONE keeps the panel taking part in layout while hidden.
        noContentViewContainer.setVisibility(
                (status == Status.ERROR || status == Status.NO_CONTENT) ? View.VISIBLE : View.INVISIBLE);

        // Manage the main visibility
        setVisibility(status == Status.HIDDEN ? GONE : VISIBLE);

        // If we should be showing a loading view but we have not yet waited long enough, post
        // a delayed runnable to update the appearance after enough time
        if ((status == Status.LOADING) && (waitPeriod > 0)) {
            // The no-argument Handler binds to the calling thread's Looper, so this needs a thread
            // that has one. The runnable re-reads the status when it runs: if it has left LOADING,
            // the new state is simply applied. The extra 10 ms keeps waitPeriod at or below zero
            // on that pass, so it does not post again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateAppearance();
                }
            }, waitPeriod + 10);
        }
    }

    public void setReloadListener(ReloadListener reloadListener) {
        this.reloadListener = Optional.fromNullable(reloadListener);
    }

    /**
     * Applies the property-driven colours, sizes and typefaces; it runs once from onFinishInflate,
     * before the first appearance update.
     */
    private void applyStyling() {

        // UI
        setBackgroundColor(ColorRef.APP_BACKGROUND.get());

        // Style the display text
        TextView noContentViewErrorMessageTextView = findViewById(R.id.no_content_view_error_message_text_view);
        noContentViewErrorMessageTextView.setTextColor(ColorRef.NO_CONTENT_VIEW_TITLE.get());
        noContentViewErrorMessageTextView.setTextSize(FontSizeRef.NO_CONTENT_VIEW_TITLE.get());
        noContentViewErrorMessageTextView.setTypeface(FontRef.NO_CONTENT_VIEW_TITLE.get());

        // Style the button
        Button noContentViewReloadButton = findViewById(R.id.no_content_view_button_reload);

        // Button styling is skipped when the view is rendered in a layout editor preview.
        if (!isInEditMode()) {
            Util.makeButtonRound(noContentViewReloadButton, RELOAD_BUTTON_CORNER_RADIUS,
                    ColorRef.NO_CONTENT_VIEW_BUTTON_BACKGROUND.get());
            noContentViewReloadButton.setTextColor(ColorRef.NO_CONTENT_VIEW_BUTTON_TITLE.get());
            noContentViewReloadButton.setTextSize(FontSizeRef.NO_CONTENT_VIEW_BUTTON.get());
            noContentViewReloadButton.setTypeface(FontRef.NO_CONTENT_VIEW_BUTTON.get());
        }

        contentLoadingView.setBackgroundColor(ColorRef.APP_BACKGROUND.get());

        // Style the spinner
        ProgressBar progressBar = contentLoadingView.
                findViewById(R.id.activity_content_loading_view_progress_bar);

        // Before Lollipop the spinner drawable is tinted through a DrawableCompat wrapper, and the
        // unwrapped drawable is set back. Later versions use an SRC_IN colour filter, which
        // recolours the pixels but keeps their alpha.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable progressBarDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(progressBarDrawable, ColorRef.NO_CONTENT_VIEW_LOADING_SPINNER.get());
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(progressBarDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ColorRef.NO_CONTENT_VIEW_LOADING_SPINNER.get(), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Replaces applyStyling's look with a black background, white text, white spinner and white
     * button with primary-coloured text. Call it after inflation so that onFinishInflate's styling
     * does not overwrite it.
     */
    public void applyMediaDetailStyling() {
        //Set to Black for media detail view
        int mediaDetailBlack = Color.parseColor("#000000");

        // UI
        setBackgroundColor(mediaDetailBlack);

        // Style the display text
        TextView noContentViewErrorMessageTextView = findViewById(R.id.no_content_view_error_message_text_view);
        noContentViewErrorMessageTextView.setTextColor(Color.WHITE);
        noContentViewErrorMessageTextView.setTextSize(FontSizeRef.NO_CONTENT_VIEW_TITLE.get());
        noContentViewErrorMessageTextView.setTypeface(FontRef.NO_CONTENT_VIEW_TITLE.get());

        // Style the button
        Button noContentViewReloadButton = findViewById(R.id.no_content_view_button_reload);

        if (!isInEditMode()) {
            Util.makeButtonRound(noContentViewReloadButton, RELOAD_BUTTON_CORNER_RADIUS,
                    Color.WHITE);
            noContentViewReloadButton.setTextColor(ColorRef.PRIMARY.get());
            noContentViewReloadButton.setTextSize(FontSizeRef.NO_CONTENT_VIEW_BUTTON.get());
            noContentViewReloadButton.setTypeface(FontRef.NO_CONTENT_VIEW_BUTTON.get());
        }

        contentLoadingView.setBackgroundColor(mediaDetailBlack);

        // Style the spinner
        ProgressBar progressBar = contentLoadingView.
                findViewById(R.id.activity_content_loading_view_progress_bar);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable progressBarDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(progressBarDrawable, Color.WHITE);
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(progressBarDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the error message to display. The input string is shown as given.
     *
     * @param errorMessage - The error message to display.
     */
    public void setErrorMessage(String errorMessage) {
        ((TextView)findViewById(R.id.no_content_view_error_message_text_view)).setText(errorMessage);
    }

    /**
     * @param errorButtonText - Error button text.
     */
    public void setErrorButtonText(String errorButtonText) {
        ((Button)findViewById(R.id.no_content_view_button_reload)).setText(errorButtonText);
    }

}
