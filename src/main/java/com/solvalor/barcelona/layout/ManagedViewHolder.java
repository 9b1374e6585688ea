package com.solvalor.barcelona.layout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView holder for a view manager's root view, keeping the manager for binding.
 */
public class ManagedViewHolder extends RecyclerView.ViewHolder {

    private final AbstractViewManager viewManager;

    public ManagedViewHolder(AbstractViewManager viewManager) {
        // RecyclerView adds the root itself, so the root must have no parent. Inflate with
        // attachToParent false.
        super(viewManager.getRootView());
        this.viewManager = viewManager;
    }

    public AbstractViewManager getViewManager() {
        return viewManager;
    }
}
