/*
 * Base for navigation contexts that answer story and index questions by passing them up an
 * optional parent chain. The has-methods return false when there is no parent and otherwise ask
 * the parent. The getters for the section path and the story fields require a parent and forward
 * to it. A static helper stores the parent in an Intent extra only when one is present.
 */
package com.solvalor.barcelona.analytics;

import android.content.Intent;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.List;

public abstract class AbstractNavigationContext implements NavigationContext {

    public static void addParentNavigationContextToIntent(Intent intent, Optional<NavigationContext> parentContext) {
        // An absent parent adds no extra, so code reading the Intent must treat this key as
        // optional.
        if (parentContext.isPresent()) {
            intent.putExtra(INTENT_KEY_PARENT, parentContext.get());
        }
    }

    private final Optional<NavigationContext> parentContext;

    public AbstractNavigationContext() {
        this.parentContext = Optional.absent();
    }

    public AbstractNavigationContext(Optional<NavigationContext> parentContext) {
        this.parentContext = parentContext;
    }

    /**
     * Optional.of throws NullPointerException for a null parent; use the Optional constructor to
     * pass absent.
     */
    public AbstractNavigationContext(NavigationContext parentContext) {
        this.parentContext = Optional.of(parentContext);
    }

    @Override
    public Optional<NavigationContext> getParentContext() {
        return this.parentContext;
    }

    @Override
    public boolean hasIndexContext() {
        if (!parentContext.isPresent()) {
            return false;
        }
        return parentContext.get().hasIndexContext();
    }

    @Override
    public List<String> getSectionPathComponents() {
        // checkState throws IllegalStateException when there is no parent. The
        // UnsupportedOperationException given here is used only as its message text.
        Preconditions.checkState(parentContext.isPresent(), new UnsupportedOperationException("No story context available"));
        return parentContext.get().getSectionPathComponents();
    }

    @Override
    public boolean hasStoryContext() {
        if (!parentContext.isPresent()) {
            return false;
        }
        return parentContext.get().hasStoryContext();
    }

    @Override
    public String getStoryID() {
        Preconditions.checkState(parentContext.isPresent(), new UnsupportedOperationException("No story context available"));
        return parentContext.get().getStoryID();
    }

    @Override
    public String getStoryTitle() {
        Preconditions.checkState(parentContext.isPresent(), new UnsupportedOperationException("No story context available"));
        return parentContext.get().getStoryTitle();
    }

    @Override
    public String getStoryOriginUrlPath() {
        Preconditions.checkState(parentContext.isPresent(), new UnsupportedOperationException("No story context available"));
        return parentContext.get().getStoryOriginUrlPath();
    }

}
