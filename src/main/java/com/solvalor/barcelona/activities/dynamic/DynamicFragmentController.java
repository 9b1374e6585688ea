package com.solvalor.barcelona.activities.dynamic;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.fragment.app.FragmentActivity;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.BarcelonaToolbarContainer;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.StatusView;
import com.solvalor.barcelona.fragments.BarcelonaFragment;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.util.Util;

/**
 * Loads the fragment of a PresentationSource into an activity. The controller asks the source for
 * a PresentationManager, runs its FragmentLoader, and tells its delegate when the fragment is
 * ready or failed, and when the toolbar or the status view should be updated. The default*
 * methods do the usual work for those callbacks.
 */
public class DynamicFragmentController implements PresentationManagerDelegate {

    /**
     * The screen that shows the controller's fragment.
     */
    public interface DynamicFragmentControllerDelegate {
        FragmentActivity getActivity();

        void fragmentFailed(Throwable t);

        void fragmentReady(BarcelonaFragment fragment);

        void updateToolbarView();

        void updateStatusView();

        void fragmentLoaderChanged();
    }

    /**
     * Starts as LOADING, so the status view shows loading before the first load is even started.
     */
    private enum LoadState {
        LOADING,
        FAILED,
        READY
    }

    private Optional<DynamicFragmentControllerDelegate> delegate = Optional.absent();
    private PresentationManager presentationManager;
    private LoadState loadState = LoadState.LOADING;

    /**
     * Counts the loads started, so that only the newest load's result reaches the delegate.
     */
    private int loadCount = 0;
    private boolean closed = false;

    /**
     * Builds the presentation manager of the source and updates the toolbar for it, so the
     * delegate's toolbar must be set up before this is called.
     */
    public void initialize(DynamicFragmentControllerDelegate delegate, PresentationSource source) {
        this.delegate = Optional.of(delegate);
        presentationManager = source.newPresentationManager(delegate.getActivity());
        // Set only after presentationManager is assigned. The callbacks below check that the
        // delegate is present before using it.
        presentationManager.setDelegate(Optional.<PresentationManagerDelegate>of(this));
        // Reads presentationManager, so it must come after the assignment above.
        delegate.updateToolbarView();
    }

    public PresentationManager getPresentationManager() {
        return presentationManager;
    }

    /**
     * The status view's reload button loads the fragment again.
     */
    public void attachDefaultReloadHandler(@IdRes int statusViewId) {
        // delegate.get() throws on an absent Optional, so this only works between initialize and
        // close.
        StatusView statusView = delegate.get().getActivity().findViewById(statusViewId);
        statusView.setReloadListener(new StatusView.ReloadListener() {
            @Override
            public void requestReload() {
                loadFragment();
            }
        });
    }

    /**
     * Starts the presentation manager's current loader. The result is delivered on the main
     * thread, unless the controller was closed or a newer load was started meanwhile.
     */
    public void loadFragment() {
        if (closed) {
            return;
        }
        // Incremented before the loader runs. Example: loads 1 and 2 are started, and load 1
        // finishes last. It sees 1 != 2 and is dropped.
        final int thisLoad = ++loadCount;
        loadState = LoadState.LOADING;
        // Shows LOADING before the loader is called, including on a reload after a failure.
        delegate.get().updateStatusView();

        ListenableFuture<BarcelonaFragment> future;
        try {
            // The loader is read on every load, so a loader replaced since the last load is used
            // here.
            future = presentationManager.getFragmentLoader().loadFragment();
        } catch (Exception e) {
            // Some loaders throw instead of returning a failed future.
            future = Futures.immediateFailedFuture(e);
        }

        Futures.addCallback(future, new FutureCallback<BarcelonaFragment>() {
            @Override
            public void onSuccess(BarcelonaFragment fragment) {
                // After close the delegate is absent, and delegate.get() would throw.
                if (closed || thisLoad != loadCount) {
                    return;
                }
                loadState = LoadState.READY;
                // The fragment goes in before the toolbar update, so the toolbar reads the new
                // fragment's values. The status view is hidden last.
                delegate.get().fragmentReady(fragment);
                delegate.get().updateToolbarView();
                delegate.get().updateStatusView();
            }

            @Override
            public void onFailure(Throwable t) {
                if (closed || thisLoad != loadCount) {
                    return;
                }
                loadState = LoadState.FAILED;
                delegate.get().fragmentFailed(t);
                delegate.get().updateStatusView();
            }
        }, BarcelonaApplication.getApplication().getMainThreadExecutor());
    }

    /**
     * Ends the presentation: no more callbacks reach the delegate.
     */
    public void close() {
        // Set first, so callbacks that are already queued return before reaching the cleared
        // delegate.
        closed = true;
        // Null when close is called without initialize.
        if (presentationManager != null) {
            // Cleared before cleanUp, so nothing the manager reports during or after cleanUp
            // reaches this controller.
            presentationManager.setDelegate(Optional.<PresentationManagerDelegate>absent());
            presentationManager.cleanUp();
        }
        delegate = Optional.absent();
    }

    public void defaultFragmentFailed(Throwable t) {
        Log.exception(t, "Failed to load the fragment of %s", presentationManager);
    }

    /**
     * Puts the fragment into the container under its own tag. The load ends asynchronously, so
     * state loss is allowed. The transaction runs at once, so the fragment has its toolbar values
     * when the toolbar is updated next.
     */
    public void defaultFragmentReady(BarcelonaFragment fragment, @IdRes int containerId) {
        FragmentManager fragmentManager = delegate.get().getActivity().getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(containerId, fragment, fragment.getBarcelonaFragmentTag());
        ft.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * LOADING while a load runs, ERROR after it failed and HIDDEN once the fragment is shown.
     */
    public void defaultUpdateStatusView(@IdRes int statusViewId) {
        StatusView statusView = delegate.get().getActivity().findViewById(statusViewId);
        // Covers every LoadState, so the status view is always set.
        switch (loadState) {
            case LOADING:
                statusView.setStatus(StatusView.Status.LOADING);
                break;
            case FAILED:
                statusView.setStatus(StatusView.Status.ERROR);
                break;
            case READY:
                statusView.setStatus(StatusView.Status.HIDDEN);
                break;
        }
    }

    // Presentation Manager Delegate

    @Override
    public void didChangeDisplayOptions() {
        // Absent after close, and the manager may still report changes.
        if (delegate.isPresent()) {
            delegate.get().updateToolbarView();
        }
    }

    @Override
    public void didChangeFragmentLoader(FragmentLoader fragmentLoader) {
        if (delegate.isPresent()) {
            delegate.get().fragmentLoaderChanged();
        }
    }

    /**
     * The usual delegate: the fragment goes into fragmentContainerId, the load status into the
     * StatusView statusViewId and the toolbar values into the BarcelonaToolbarContainer
     * toolbarContainerId of the activity.
     */
    public class DefaultDynamicFragmentControllerDelegate implements DynamicFragmentControllerDelegate {
        private final FragmentActivity activity;
        private final int fragmentContainerId;
        private final int statusViewId;
        private final int toolbarContainerId;

        public DefaultDynamicFragmentControllerDelegate(FragmentActivity activity,
                                                        @IdRes int fragmentContainerId,
                                                        @IdRes int statusViewId,
                                                        @IdRes int toolbarContainerId) {
            this.activity = activity;
            this.fragmentContainerId = fragmentContainerId;
            this.statusViewId = statusViewId;
            this.toolbarContainerId = toolbarContainerId;
        }

        @Override
        public FragmentActivity getActivity() {
            return activity;
        }

        @Override
        public void fragmentFailed(Throwable t) {
            defaultFragmentFailed(t);
        }

        @Override
        public void fragmentReady(BarcelonaFragment fragment) {
            defaultFragmentReady(fragment, fragmentContainerId);
        }

        /**
         * Shows the masthead and the title the presentation manager asks for. The title is
         * centred, in the section title font unless the manager names another.
         */
        @Override
        public void updateToolbarView() {
            BarcelonaToolbarContainer toolbarContainer = activity.findViewById(toolbarContainerId);
            toolbarContainer.setMastheadVisible(presentationManager.shouldShowMasthead());

            Optional<String> title = presentationManager.getToolbarTitle();
            if (title.isPresent()) {
                // The uppercasing uses the default locale of String.toUpperCase.
                toolbarContainer.applyTitleTextAttributes(
                        presentationManager.toolbarTitleAllUppercase() ? title.get().toUpperCase() : title.get(),
                        presentationManager.getTypefaceForTitle().or(FontRef.SECTION_NAVBAR_TITLE.get()),
                        presentationManager.getFontSizeForTitle().or(FontSizeRef.SECTION_NAVBAR_TITLE.get()),
                        Util.swapColoursForMode(ColorRef.NAVIGATION_BAR_TINT.get(), Color.WHITE), true);
                toolbarContainer.centerTitleText();
            } else {
                View titleTextView = toolbarContainer.findViewById(R.id.barcelona_toolbar_container_title_text_view);
                if (titleTextView != null) {
                    // INVISIBLE rather than GONE, so the view keeps its space in the toolbar
                    // layout.
                    titleTextView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void updateStatusView() {
            defaultUpdateStatusView(statusViewId);
        }

        @Override
        public void fragmentLoaderChanged() {
            // A new loader starts a fresh load. loadCount makes sure any result of the old loader
            // is dropped.
            loadFragment();
        }
    }
}
