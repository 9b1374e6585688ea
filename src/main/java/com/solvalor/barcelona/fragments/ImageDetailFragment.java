/*
 * Shows one zoomable image inside a paging media screen and reports taps, zoom-in and load
 * completion to the host when the host is a PagingMediaActivity. The image URI and northCrop flag
 * travel in the arguments bundle from newInstance to onCreate. onActivityCreated wires the
 * PhotoView listeners and calls loadMedia, which asks Glide for the photo and records the outcome
 * in contentLoading and imageDidLoad. updateView maps those two flags to a StatusView status and
 * to the image's visibility. A StatusViewCoordinator set from outside receives that status and can
 * start a reload.
 */
package com.solvalor.barcelona.fragments;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.OnMatrixChangedListener;
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.common.base.Optional;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.StatusView;
import com.solvalor.barcelona.StatusViewCoordinator;
import com.solvalor.barcelona.activities.PagingMediaActivity;
import com.solvalor.barcelona.activities.PagingMediaFragment;
import com.solvalor.barcelona.persistence.model.ImageContentElement;
import com.solvalor.barcelona.util.BarcelonaResizableImage;

import java.net.URI;

public class ImageDetailFragment extends Fragment implements PagingMediaFragment {

    // Minimum growth of the matrix width, in pixels, that counts as zooming in.
    private static final float ZOOM_THRESHOLD = 5.0f;

    // Keys
    private static final String IMAGE_URL_ARGUMENT_KEY = ImageDetailFragment.class.getName() + "imageURL";
    /**
     * Each key is the class name with a suffix appended directly, so the keys stay distinct within
     * this bundle.
     */
    private static final String NORTH_CROP_ARGUMENT_KEY = ImageDetailFragment.class.getName() + "northCrop";

    // Views
    private PhotoView imageView;

    // Parent
    private PagingMediaActivity pagingMediaActivity;

    // Internals
    private URI imageURL;
    /**
     * contentLoading and imageDidLoad together pick the status in updateView, and imageDidLoad
     * takes precedence.
     */
    private boolean contentLoading;
    private boolean imageDidLoad;
    private StatusViewCoordinator statusViewCoordinator;
    /**
     * The last status computed, kept so that a coordinator attached later can be handed the
     * current state at once.
     */
    private StatusView.Status statusViewStatus;
    /**
     * The matrix width from the previous change. It starts at 0, so the first change that makes
     * the image wider than the view by more than 5 pixels counts as zooming in.
     */
    private float lastMatrixWidth;
    private boolean northCrop;

    public static ImageDetailFragment newInstance(URI imageURL, boolean northCrop) {
        ImageDetailFragment fragment = new ImageDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(IMAGE_URL_ARGUMENT_KEY, imageURL);
        bundle.putBoolean(NORTH_CROP_ARGUMENT_KEY, northCrop);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Under any other host this field stays null, and every callback checks it before use.
        if (getActivity() instanceof PagingMediaActivity) {
            pagingMediaActivity = (PagingMediaActivity) getActivity();
        }

        return inflater.inflate(R.layout.fragment_image_detail, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate start "+ getClass().getName());
        Bundle bundle = getArguments();

        // The arguments bundle is read without a null check, so the fragment must be created with
        // arguments such as those newInstance sets.
        imageURL = (URI) bundle.getSerializable(IMAGE_URL_ARGUMENT_KEY);

        // If the stored value is not a boolean, northCrop ends up false (no north crop) and the
        // value that was found is logged.
        try {
            northCrop = bundle.getBoolean(NORTH_CROP_ARGUMENT_KEY);
        } catch (ClassCastException classCastException) {
            Log.exception(classCastException, "ImageDetailFragment expected a boolean for " +
                    "northCrop in bundle args. Found %s", bundle.getSerializable(NORTH_CROP_ARGUMENT_KEY));

            northCrop = false;
        }
        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate finish "+ getClass().getName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView is non-null here because onCreateView returned the inflated layout.
        imageView = getView().findViewById(R.id.fragment_image_detail_photo_view);

        // A tap on the photo and a tap outside it both lead to the same didTapMedia call.
        imageView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                if (pagingMediaActivity != null) {
                    pagingMediaActivity.didTapMedia();
                }
            }
        });
        imageView.setOnOutsidePhotoTapListener(new OnOutsidePhotoTapListener() {
            @Override
            public void onOutsidePhotoTap(ImageView imageView) {
                if (pagingMediaActivity != null) {
                    pagingMediaActivity.didTapMedia();
                }
            }
        });

        imageView.setOnMatrixChangeListener(new OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                // Matrix changes can still arrive after onDestroy has cleared imageView, so the
                // callback returns early.
                if (imageView == null) {
                    return;
                }
                Log.d("%s,%s,%s,%s", imageView.getWidth(), imageView.getHeight(), rect.width(), rect.height());
                if (isZoomingIn(rect) && pagingMediaActivity != null) {
                    pagingMediaActivity.mediaWasZoomedIn();
                }
                // This is updated on every change, zooming in or out, so each test compares
                // against the matrix just before it.
                lastMatrixWidth = rect.width();
            }
        });

        loadMedia();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these makes late Glide or PhotoView callbacks see null and skip their work.
        imageView = null;
        pagingMediaActivity = null;
    }

    /**
     * A change counts as zooming in only when the image is wider than the view and has grown by
     * more than ZOOM_THRESHOLD since the last change. For example, with a view 1080 wide and a
     * last width of 1200, a new width of 1204 gives false and 1206 gives true. Any width up to
     * 1080 gives false.
     */
    private boolean isZoomingIn(RectF rect) {
        if (rect.width() <= imageView.getWidth()) {
            return false;
        }

        return rect.width() > imageView.getWidth() && rect.width() > lastMatrixWidth + ZOOM_THRESHOLD;
    }

    /**
     * Sets the loading state and shows it before the request starts; the Glide listener later sets
     * the flags and calls updateView again. Without an image view it records a failed load at
     * once. The status coordinator's reload listener also calls this method.
     */
    private void loadMedia() {
        contentLoading = true;

        updateView();

        if (imageView != null) {
            // Cancels any request still bound to this view so an older load cannot land after a
            // reload.
            Glide.clear(imageView);
            // buildPhotoURI gets no width or height (both absent), plus the northCrop flag from
            // the arguments.
            Glide.with(getActivity().getApplicationContext())
                    .load(ImageContentElement.buildPhotoURI(imageURL, Optional.absent(), Optional.absent(), northCrop))
                    .listener(new RequestListener<BarcelonaResizableImage, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, BarcelonaResizableImage barcelonaResizableImage, Target<GlideDrawable> target, boolean isFirstResource) {
                            contentLoading = false;
                            imageDidLoad = false;

                            updateView();
                            // Returning true tells Glide the failure is handled, so it sets no
                            // error drawable on the target. The status view shows the error
                            // instead.
                            return true;
                        }
                        @Override
                        public boolean onResourceReady(GlideDrawable glideDrawable, BarcelonaResizableImage barcelonaResizableImage, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            contentLoading = false;
                            imageDidLoad = true;

                            updateView();

                            if (pagingMediaActivity != null) {
                                // The host is told only after updateView has marked the image
                                // loaded and visible.
                                pagingMediaActivity.fragmentMediaLoaded(ImageDetailFragment.this);
                            }

                            // Returning false lets Glide set the drawable on the view as usual.
                            return false;
                        }
                    }).into(imageView);

        } else {
            // With no view to load into, the flags record a failed load, so mediaDidLoad reports
            // false.
            contentLoading = false;
            imageDidLoad = false;

            updateView();
        }
    }

    /**
     * Maps the flags to a status: loaded gives HIDDEN, still loading gives LOADING, and anything
     * else gives ERROR. It does nothing while the fragment is detached or has no view, so
     * statusViewStatus keeps its previous value until the next call that gets through.
     */
    private void updateView() {
        if (imageView == null || !isAdded()) {
            return;
        }

        if (imageDidLoad) {
            statusViewStatus = StatusView.Status.HIDDEN;

        } else if (contentLoading) {
            statusViewStatus = StatusView.Status.LOADING;

        } else {
            statusViewStatus = StatusView.Status.ERROR;
        }

        if (statusViewCoordinator != null) {
            statusViewCoordinator.setStatusViewStatus(statusViewStatus);
        }

        // INVISIBLE keeps the PhotoView's space in the layout while it is hidden.
        imageView.setVisibility(imageDidLoad ? View.VISIBLE : View.INVISIBLE);
    }

    public Bitmap getImageBitmap() {
        // Casts the drawable to GlideBitmapDrawable, so it expects the drawable Glide set after a
        // successful load. After onDestroy it returns null.
        return imageView != null ? ((GlideBitmapDrawable)imageView.getDrawable()).getBitmap() : null;
    }

    // PagingMediaFragment

    @Override
    public boolean mediaDidLoad() {
        return imageDidLoad;
    }

    @Override
    public void setStatusViewCoordinator(StatusViewCoordinator statusViewCoordinator) {
        // Passing null detaches the coordinator; updateView then still computes the status but has
        // nowhere to send it.
        this.statusViewCoordinator = statusViewCoordinator;

        if (this.statusViewCoordinator == null) {
            return;
        }

        // Reload requests start loadMedia again. The error text and the current status are pushed
        // right away, so a coordinator attached mid-load or after a failure shows the matching
        // state.
        statusViewCoordinator.setReloadListener(new StatusView.ReloadListener() {
            @Override
            public void requestReload() {
                loadMedia();
            }
        });
        statusViewCoordinator.setErrorMessage(getResources().getString(R.string.image_load_error));
        statusViewCoordinator.setStatusViewStatus(statusViewStatus);
    }
}
