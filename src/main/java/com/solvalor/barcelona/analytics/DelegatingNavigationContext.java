/*
 * Navigation context that adds no overrides of its own: every method comes from
 * AbstractNavigationContext, and the constructors only hand an optional or required parent to it.
 */
package com.solvalor.barcelona.analytics;

import com.google.common.base.Optional;

/**
 * Generic navigation context implementation that delegates to the parent context
 */
public class DelegatingNavigationContext extends AbstractNavigationContext {

    public static final long serialVersionUID = 1L;

    public DelegatingNavigationContext() {

    }

    public DelegatingNavigationContext(Optional<NavigationContext> parentContext) {
        super(parentContext);
    }

    public DelegatingNavigationContext(NavigationContext parentContext) {
        super(parentContext);
    }

}
