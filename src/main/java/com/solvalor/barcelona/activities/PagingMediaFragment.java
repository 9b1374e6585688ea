/*
 * Contract for media page fragments: reports whether media loaded and accepts a status
 * coordinator.
 */
package com.solvalor.barcelona.activities;

import com.solvalor.barcelona.StatusViewCoordinator;

public interface PagingMediaFragment {
    boolean mediaDidLoad();
    void setStatusViewCoordinator(StatusViewCoordinator statusViewCoordinator);
}
