package com.solvalor.barcelona;

import androidx.annotation.Nullable;

/**
 * Lets a fragment drive a StatusView that its host owns: the host shows the status, error message
 * and reload button of whichever fragment it currently hands the coordinator to.
 */
public interface StatusViewCoordinator {
    /**
     * Called when the user taps reload on the host's status view while this fragment is the one
     * handed to the coordinator.
     */
    void setReloadListener(StatusView.ReloadListener reloadListener);

    /**
     * A null status lets the host decide from its own state.
     */
    void setStatusViewStatus(@Nullable StatusView.Status status);

    void setErrorMessage(String message);
}
