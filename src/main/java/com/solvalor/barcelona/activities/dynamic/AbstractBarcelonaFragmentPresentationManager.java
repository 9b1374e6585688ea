/*
 * Supplies toolbar display options (title, typeface, font size, masthead, uppercase) for a screen,
 * taking them from a loaded BarcelonaFragment when one exists and otherwise from fallback values
 * set by subclasses. setFragmentLoader wraps the given loader so that the fragment it produces is
 * recorded on the main thread before the returned future completes, after which the display
 * getters read from that fragment. The fallback setters call didChangeDisplayOptions on the
 * delegate only while no fragment is loaded and only when the value actually changes. The delegate
 * is also told when a new loader is set, and getFragmentLoader needs setFragmentLoader to have
 * been called first.
 */
package com.solvalor.barcelona.activities.dynamic;

import android.graphics.Typeface;
import android.os.Looper;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.fragments.BarcelonaFragment;
import com.solvalor.barcelona.util.Util;


/**
 * Abstract Presentation Manager for a BarcelonaFragment.
 * <p>
 * Toolbar display options are taken from the loaded fragment, or from the "when no fragment" values until one is loaded.
 */

public class AbstractBarcelonaFragmentPresentationManager implements PresentationManager {

    /**
     * Fallbacks returned by the display getters until a fragment is loaded; they can still be set
     * afterwards but are then ignored and cause no notification.
     */
    private Optional<String> toolbarTitleWhenNoFragment = Optional.absent();
    private Optional<Typeface> toolbarTitleTypefaceWhenNoFragment = Optional.absent();
    private Optional<Float> toolbarTitleFontSizeWhenNoFragment = Optional.absent();
    private boolean shouldShowMastheadWhenNoFragment = false;
    private boolean shouldUppercaseToolbarTitleWhenNoFragment = false;

    /**
     * Written only by the wrapped loader in setFragmentLoader and never cleared in this class, so
     * once a fragment loads the fallbacks stop mattering.
     */
    private Optional<BarcelonaFragment> fragment = Optional.absent();
    private Optional<FragmentLoader> fragmentLoader = Optional.absent();
    private Optional<PresentationManagerDelegate> presentationManagerDelegate = Optional.absent();

    @Override
    public void setDelegate(Optional<PresentationManagerDelegate> presentationManagerDelegate) {
        // The Optional itself must be non-null; absent clears the delegate, while a null argument
        // throws NullPointerException.
        Preconditions.checkNotNull(presentationManagerDelegate, "Pass Optional.absent() if you want to clear the delegate");
        this.presentationManagerDelegate = presentationManagerDelegate;
    }

    public Optional<PresentationManagerDelegate> getDelegate() {
        return this.presentationManagerDelegate;
    }

    protected void setToolbarTitleWhenNoFragment(Optional<String> toolbarTitle) {
        Preconditions.checkNotNull(toolbarTitle, "Pass Optional.absent() if you want to clear the title");
        // Computed before the field is overwritten so the comparison sees the old value. Example:
        // with no fragment and an absent title, setting Optional.of("News") differs and notifies;
        // setting Optional.of("News") again compares equal and stays silent.
        boolean shouldNotifyDelegate = (
                !fragment.isPresent()
                        && !Objects.equal(toolbarTitle, this.toolbarTitleWhenNoFragment)
        );
        this.toolbarTitleWhenNoFragment = toolbarTitle;
        if (shouldNotifyDelegate && presentationManagerDelegate.isPresent()) presentationManagerDelegate.get().didChangeDisplayOptions();
    }

    protected void setToolbarTitleTypefaceWhenNoFragment(Optional<Typeface> typeface) {
        Preconditions.checkNotNull(typeface, "Pass Optional.absent() if you want to clear the typeface");
        boolean shouldNotifyDelegate = (
                !fragment.isPresent()
                        && !Objects.equal(typeface, this.toolbarTitleTypefaceWhenNoFragment)
        );

        this.toolbarTitleTypefaceWhenNoFragment = typeface;
        if (shouldNotifyDelegate && presentationManagerDelegate.isPresent()) presentationManagerDelegate.get().didChangeDisplayOptions();
    }

    protected void setToolbarTitleFontSizeWhenNoFragment(Optional<Float> toolbarTitleFontSize) {
        Preconditions.checkNotNull(toolbarTitleFontSize, "Pass Optional.absent() if you want to clear the font size");
        boolean shouldNotifyDelegate = (
                !fragment.isPresent()
                        && !Objects.equal(toolbarTitleFontSize, this.toolbarTitleFontSizeWhenNoFragment)
        );


        this.toolbarTitleFontSizeWhenNoFragment = toolbarTitleFontSize;
        if (shouldNotifyDelegate && presentationManagerDelegate.isPresent()) presentationManagerDelegate.get().didChangeDisplayOptions();
    }

    protected void setShouldShowMastheadWhenNoFragment(boolean shouldShowMasthead) {
        Preconditions.checkNotNull(shouldShowMasthead, "Pass Optional.absent() if you want to clear the title");
        boolean shouldNotifyDelegate = (
                !fragment.isPresent()
                        && shouldShowMasthead != this.shouldShowMastheadWhenNoFragment
        );

        this.shouldShowMastheadWhenNoFragment = shouldShowMasthead;
        if (shouldNotifyDelegate && presentationManagerDelegate.isPresent()) presentationManagerDelegate.get().didChangeDisplayOptions();
    }

    protected void setShouldUppercaseToolbarTitleWhenNoFragment(boolean shouldUppercase) {
        // Same rule as the other fallback setters: with no fragment, changing false to true
        // notifies, while false to false does not.
        boolean shouldNotifyDelegate = (
                !fragment.isPresent()
                        && shouldUppercase != this.shouldUppercaseToolbarTitleWhenNoFragment
        );

        this.shouldUppercaseToolbarTitleWhenNoFragment = shouldUppercase;
        if (shouldNotifyDelegate && presentationManagerDelegate.isPresent()) presentationManagerDelegate.get().didChangeDisplayOptions();
    }

    protected void setFragmentLoader(final FragmentLoader newFragmentLoader) {
        // The stored loader is a wrapper, not the one passed in, so whoever loads through
        // getFragmentLoader also makes this manager record the result.
        fragmentLoader = Optional.<FragmentLoader>of(new FragmentLoader() {
            @Override
            public ListenableFuture<BarcelonaFragment> loadFragment() {
                // The continuation runs on the background executor; a failure of the inner load
                // passes through unchanged and leaves fragment as it was.
                return Futures.transformAsync(newFragmentLoader.loadFragment(), new AsyncFunction<BarcelonaFragment, BarcelonaFragment>() {
                    @Override
                    public ListenableFuture<BarcelonaFragment> apply(final BarcelonaFragment input) throws Exception {
                        // The fragment field is written only on the main thread. When already
                        // there it is set at once; otherwise the write is submitted to the
                        // main-thread executor with input as the result, so anything chained on
                        // the returned future runs after the field holds the fragment.
                        if (Looper.getMainLooper() == Looper.myLooper()) {
                            fragment = Optional.of(input);
                            return Futures.immediateFuture(input);
                        } else {
                            return BarcelonaApplication.getApplication().getMainThreadExecutor().submit(new Runnable() {
                                @Override
                                public void run() {
                                    fragment = Optional.of(input);
                                }
                            }, input);
                        }
                    }
                }, Util.BACKGROUND_EXECUTOR);
            }
        });
        // The delegate receives the wrapper, so loads it starts go through the recording step
        // above; without a delegate the loader is only stored.
        if (presentationManagerDelegate.isPresent()) presentationManagerDelegate.get().didChangeFragmentLoader(fragmentLoader.get());
    }

    @Override
    public final FragmentLoader getFragmentLoader() {
        // Throws IllegalStateException from Optional.get if setFragmentLoader was never called.
        return fragmentLoader.get();
    }

    protected Optional<BarcelonaFragment> getFragment() {
        return fragment;
    }

    // Presentation Manager protocol
    @Override
    public void cleanUp() {
        // not used by default
    }

    // Barcelona Fragment protocol
    @Override
    public Optional<String> getToolbarTitle() {
        // Each display getter below prefers the loaded fragment's own value and falls back to the
        // matching WhenNoFragment field only while no fragment has loaded.
        if (fragment.isPresent()) return fragment.get().getToolbarTitle();
        return toolbarTitleWhenNoFragment;
    }

    @Override
    public boolean shouldShowMasthead() {
        if (fragment.isPresent()) return fragment.get().shouldShowMasthead();
        return shouldShowMastheadWhenNoFragment;
    }

    @Override
    public boolean toolbarTitleAllUppercase() {
        if (fragment.isPresent()) return fragment.get().toolbarTitleAllUppercase();
        return shouldUppercaseToolbarTitleWhenNoFragment;
    }

    @Override
    public Optional<Typeface> getTypefaceForTitle() {
        if (fragment.isPresent()) return fragment.get().getTypefaceForTitle();
        return toolbarTitleTypefaceWhenNoFragment;
    }

    @Override
    public Optional<Float> getFontSizeForTitle() {
        if (fragment.isPresent()) return fragment.get().getFontSizeForTitle();
        return toolbarTitleFontSizeWhenNoFragment;
    }
}
