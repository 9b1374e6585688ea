/*
 * Index context fixed to the section path "news" then "top-stories", which always reports index
 * context.
 */
package com.solvalor.barcelona.analytics;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class BreakingNewsIndexNavigationContext extends AbstractNavigationContext {

    @Override
    public List<String> getSectionPathComponents() {
        return ImmutableList.of("news", "top-stories");
    }

    @Override
    public boolean hasIndexContext() {
        return true;
    }
}
