/*
 * Shows an image loaded through Glide and reloads it only when its parameters change or, if the
 * parameters ask for it, when its laid-out width or height changes. Each layout posts
 * loadImageIfNeeded to the main thread, and setParameters calls it directly. loadImageIfNeeded
 * compares a DrawState snapshot (parameters plus size) with the last one, clears the previous
 * Glide request, and picks a URI builder by which dimensions are tracked. GlideTarget tells Glide
 * what size to decode to under the same tracking flags. Progress is reported on a per-view
 * EventBus: a begin-reload event before each request, then a resource-ready or load-exception
 * event.
 */
package com.solvalor.barcelona.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.persistence.model.ImageContentElement;

import java.util.Objects;

/////////////////////////////////////////////////////////////////////
// BarcelonaImageView - Custom image loading view
/////////////////////////////////////////////////////////////////////
public class BarcelonaImageView extends ImageView {

    /**
     * Common supertype of the events posted on this view's bus, so a subscriber to it receives
     * every kind.
     */
    public static interface BarcelonaImageViewEvent { }
    
    /**
     * Bound to the main looper so posted loads run on the UI thread, where the view and Glide are
     * used.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One target reused for every load, so Glide.clear on it cancels whatever request was last
     * started for this view.
     */
    private GlideTarget target;
    /**
     * The same Runnable is posted on every layout; repeated runs are harmless because after the
     * first one the snapshot no longer differs.
     */
    private Runnable loadImageRunnable;

    /**
     * Snapshot of the parameters and view size taken at one load check.
     */
    private static class DrawState {

        final BarcelonaImageViewParameters parameters;


        final int width, height;

        public DrawState(BarcelonaImageViewParameters parameters,
                         int width, int height)
        {
            this.parameters = parameters;
            this.width = width;
            this.height = height;
        }

        /**
         * True if there is no earlier snapshot or the parameters differ by equals; if both are
         * null, false; otherwise true only when a tracked dimension changed. Example: width
         * tracked only, last 300x200, now 300x250 gives false, and now 320x200 gives true.
         */
        public boolean needsReload(DrawState lastDrawState) {
            if (
                lastDrawState == null ||
                !Objects.equals(parameters, lastDrawState.parameters))
            {
                return true;
            } else if (parameters == null) {
                return false;
            } else if (parameters.shouldReloadOnNewHeight() &&
                       lastDrawState.height != height)
            {
                return true;
            } else if (parameters.shouldReloadOnNewWidth() &&
                       lastDrawState.width != width)
            {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Replaced on every check, even when no reload happens.
     */
    private DrawState lastDrawState;
    private BarcelonaImageViewParameters parameters;
    /**
     * When set, each load gets the placeholder drawable for both the fallback and error cases.
     */
    private boolean showPlaceholderOnError;

    /**
     * Guava's EventBus delivers synchronously on the posting thread, so subscribers run inside the
     * load call or the Glide callback.
     */
    private EventBus eventBus = new EventBus();

    public EventBus getEventBus() {
        return eventBus;
    }

    ///////////////////////////////////////////
    // CONSTRUCTORS

    public BarcelonaImageView(Context context) {
        super(context);
        initFields();
    }

    public BarcelonaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFields();
    }

    /**
     * Shared by both constructors, so the target and runnable exist before the first layout posts
     * a check.
     */
    private void initFields() {
        target = new GlideTarget();
        this.loadImageRunnable = new Runnable() {
            @Override
            public void run() {
                loadImageIfNeeded();
            }
        };
    }

    /**
     * Every layout pass queues a check, even when nothing changed; the snapshot comparison filters
     * out the rest.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        //Post the load so it runs after the current layout pass.
        handler.post(loadImageRunnable);
    }

    /**
     * Returns whether the snapshot differed, which can be true even when no request starts because
     * a tracked dimension is still zero.
     */
    public boolean setParameters(BarcelonaImageViewParameters parameters) {
        this.parameters = parameters;
        return loadImageIfNeeded();
    }

    public BarcelonaImageViewParameters getParameters() {
        return this.parameters;
    }

    public void setShowPlaceholderOnError(boolean showPlaceholderOnError) {
        this.showPlaceholderOnError = showPlaceholderOnError;
    }

    /**
     * Compares the current parameters and size with the last snapshot and starts a load matching
     * the tracking flags when they differ.
     */
    private boolean loadImageIfNeeded() {
        DrawState drawState =
                new DrawState(
                        this.parameters,
                        getWidth(),
                        getHeight()
        );

        // The new snapshot is stored before acting on it, so a check made at zero size still
        // counts; the next layout with a real size then differs by dimension and reloads.
        DrawState lastDrawState = this.lastDrawState;
        this.lastDrawState = drawState;

        boolean needsReload = drawState.needsReload(lastDrawState);

        // Null parameters still clear the previous request but start no new one.
        if (needsReload) {

            //clear the previous request and load the new image
            Glide.clear(target);

            // When neither width nor height tracking is set, the image is loaded once at its source
            // size and the target sizes it (see GlideTarget.getSize).
            if (parameters != null) {
                // Both flags set ask the service for an image at the laid-out width and height.
                if (parameters.shouldReloadOnNewWidth() && parameters.shouldReloadOnNewHeight()) {
                    loadImageForNewWidthAndHeight();
                } else if (parameters.shouldReloadOnNewWidth()) {
                    loadImageForNewWidth();
                } else if (parameters.shouldReloadOnNewHeight()) {
                    loadImageForNewHeight();
                } else {
                    // With no size in the URI, the image is requested at its source size.
                    loadImage(
                            ImageContentElement.buildPhotoURI(
                                    parameters.getOriginalImageURI(),
                                    Optional.<Integer>absent(),
                                    Optional.<Integer>absent(),
                                    parameters.getNorthCrop()
                            )
                    );
                }
            }
        }

        return needsReload;
    }


    /**
     * Expects parameters to be non-null; Crop.NONE adds no transformation.
     */
    private DrawableRequestBuilder<BarcelonaResizableImage> croppedImageRequest(DrawableRequestBuilder request) {

        if (parameters.getCrop() == BarcelonaImageViewParameters.Crop.CENTER_CROP) {
            request = request.centerCrop();
        } else if (parameters.getCrop() == BarcelonaImageViewParameters.Crop.FIT_CENTER) {
            request = request.fitCenter();
        }

        return request;
    }




    /**
     * Starts one Glide request for the given model into the shared target, posting a begin-reload
     * event first.
     */
    private void loadImage(BarcelonaResizableImage imageURI) {
        // if the activity is destroyed, we cannot load an image
        if (getContext() instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((Activity)getContext()).isDestroyed()) {
            Log.d("Interrupting image load, cannot load an image for an activity that has been destroyed");
            return;
        }
        // Posted before the request is built, with the parameters this load uses.
        eventBus.post(new BarcelonaImageViewEventBeginReload(parameters));

        DrawableRequestBuilder request =
                Glide
                        .with(getContext())
                        .load(imageURI);

        // Glide shows the fallback when the model is null and the error drawable when loading
        // fails; both are the same placeholder here.
        if (showPlaceholderOnError) {
            request = request.fallback(
                           VectorDrawableCompat.create(getResources(), com.solvalor.barcelona.R.drawable.img_placeholder, null))
                       .error(
                           VectorDrawableCompat.create(getResources(), com.solvalor.barcelona.R.drawable.img_placeholder, null));
        }

        request = croppedImageRequest(request);

        // The listener keeps the parameters of this request, so its events still name them after
        // setParameters replaces the field.
        request.listener(
                new ImageViewRequestListener(parameters));

        // Glide asks the target for its size through getSize before it fetches anything.
        request.into(target);
    }

    /**
     * Skipped at zero size; the stored snapshot makes the next sized layout differ by dimension
     * and trigger the load.
     */
    private void loadImageForNewWidthAndHeight() {
        //don't bother trying to load a new image until the view has a size
        if (getWidth() != 0 && getHeight() != 0) {
            loadImage(
                    ImageContentElement.buildPhotoURIWithWidthAndHeight(
                            parameters.getOriginalImageURI(),
                            getWidth(),
                            getHeight(),
                            parameters.getNorthCrop()
                    )
            );
        }
    }

    private void loadImageForNewWidth() {
        //don't bother trying to load a new image until the view has a width
        if (getWidth() != 0) {
            loadImage(
                    ImageContentElement.buildPhotoURIWithWidth(
                            parameters.getOriginalImageURI(),
                            getWidth(),
                            parameters.getNorthCrop()
                            )
            );
        }
    }

    private void loadImageForNewHeight() {
        //don't bother trying to load a new image until the view has a height
        if (getHeight() != 0) {
            loadImage(
                    ImageContentElement.buildPhotoURIWithHeight(
                            parameters.getOriginalImageURI(),
                            getHeight(),
                            parameters.getNorthCrop()
                    )
            );
        }
    }

    /**
     * Clears the current request and leaves no parameters, so later layouts do not load anything.
     */
    public void clearImage() {
        this.setParameters(null);
    }



    /**
     * Posted when Glide reports a failure, carrying the exception and the parameters of the failed
     * request.
     */
    public static class BarcelonaImageViewEventLoadException implements BarcelonaImageViewEvent {
        private final Exception exception;
        private final BarcelonaImageViewParameters parameters;

        public BarcelonaImageViewEventLoadException(Exception exception, BarcelonaImageViewParameters parameters) {
            this.exception = exception;
            this.parameters = parameters;
        }

        public Exception getException() {
            return exception;
        }

        public BarcelonaImageViewParameters getParameters() {
            return parameters;
        }
    }

    /**
     * Posted just before a request is started.
     */
    public static class BarcelonaImageViewEventBeginReload implements BarcelonaImageViewEvent {
        private final BarcelonaImageViewParameters parameters;

        public BarcelonaImageViewEventBeginReload(BarcelonaImageViewParameters parameters) {
            this.parameters = parameters;
        }

        public BarcelonaImageViewParameters getParameters() {
            return parameters;
        }
    }

    /**
     * Posted when Glide has the drawable, before the target displays it.
     */
    public static class BarcelonaImageViewEventResourceReady implements BarcelonaImageViewEvent {
        private final BarcelonaImageViewParameters parameters;
        private final GlideDrawable resource;

        public BarcelonaImageViewEventResourceReady(BarcelonaImageViewParameters parameters, GlideDrawable resource) {
            this.parameters = parameters;
            this.resource = resource;
        }

        public BarcelonaImageViewParameters getParameters() {
            return parameters;
        }

        public GlideDrawable getResource() {
            return resource;
        }
    }

    /**
     * Supplies the decode size from the view's current parameters field, which is expected to be
     * set while a request is running.
     */
    private class GlideTarget extends GlideDrawableImageViewTarget {
        public GlideTarget() {
            super(BarcelonaImageView.this);
        }

        @Override
        public void getSize(SizeReadyCallback cb) {
            ViewGroup.LayoutParams layoutParams = BarcelonaImageView.this.getLayoutParams();
            // Tracked dimensions use the laid-out size; untracked ones also use it unless the
            // layout param is WRAP_CONTENT, in which case SIZE_ORIGINAL keeps the source size.
            // Example: width tracked, height wrap_content, view 300 wide gives (300,
            // SIZE_ORIGINAL).
            if (parameters.shouldReloadOnNewWidth() && parameters.shouldReloadOnNewHeight()) {
                cb.onSizeReady(getWidth(), getHeight());
            } else if (parameters.shouldReloadOnNewWidth()) {
                cb.onSizeReady(
                        getWidth(),
                        layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT ?
                                getHeight() : Target.SIZE_ORIGINAL
                );
            } else if (parameters.shouldReloadOnNewHeight()) {
                cb.onSizeReady(
                        layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT ?
                                getWidth() : Target.SIZE_ORIGINAL,
                        getHeight()
                );
            } else {
                cb.onSizeReady(
                        layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT ?
                            getWidth() : Target.SIZE_ORIGINAL,
                        layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT ?
                                getHeight() : Target.SIZE_ORIGINAL
                );
            }
        }
    }

    /**
     * Both callbacks return false, so Glide still performs its default handling on the target
     * after the event is posted.
     */
    private class ImageViewRequestListener implements RequestListener<BarcelonaResizableImage, GlideDrawable> {

        private final BarcelonaImageViewParameters parameters;

        public ImageViewRequestListener(BarcelonaImageViewParameters parameters) {
            this.parameters = parameters;
        }

        @Override
        public boolean onException(Exception e, BarcelonaResizableImage model, Target<GlideDrawable> target, boolean isFirstResource) {
            eventBus.post(new BarcelonaImageViewEventLoadException(e, parameters));
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, BarcelonaResizableImage model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            eventBus.post(new BarcelonaImageViewEventResourceReady(parameters, resource));
            return false;
        }
    }
}
