/*
 * Shows the load-more marker as a cell holding a progress bar tinted with the primary color. Its
 * view type is the cell_load_more layout resource id. Binding reads the marker's transformer and
 * hides the spinner only after a failed load-more when no load-more is running.
 */
package com.solvalor.barcelona.feed.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.welvotec.library.feeds.RecyclerViewFeedViewAdapter;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.PropertyManager;
import com.solvalor.barcelona.util.Util;

public class LoadMoreViewAdapter extends RecyclerViewFeedViewAdapter<Object> {

   @Override
    public boolean acceptsContent(Object object) {
        if (object instanceof LoadMoreFeedTransformer.LoadMoreModel) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       // The inflated root is cast to FrameLayout, so cell_load_more must have a FrameLayout as
       // its root.
       return new LoadMoreViewHolder((FrameLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_load_more, parent, false ));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final Object object) {
       // Returns quietly, leaving the cell unchanged, for any other holder or object.
       if (!(viewHolder instanceof LoadMoreViewHolder) || ! (object instanceof LoadMoreFeedTransformer.LoadMoreModel)) {
           return;
       }
       LoadMoreFeedTransformer.LoadMoreModel filledModel = (LoadMoreFeedTransformer.LoadMoreModel) object;
       LoadMoreViewHolder loadMoreViewHolder = (LoadMoreViewHolder) viewHolder;

       LoadMoreFeedTransformer<?,?> parentTransformer = filledModel.getTransformer();

        // For example, status Failure with no load in progress gives an invisible bar. Failure
        // during a new load-more, or any other status, gives a visible bar.
        if (parentTransformer.getLastLoadStatus() == LoadMoreFeedTransformer.LoadStatus.Failure && !parentTransformer.getMonitoredFeed().isLoadingMore()) {
            loadMoreViewHolder.progressBar.setVisibility(View.INVISIBLE);
        }
        else {
            loadMoreViewHolder.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean canBindViewType(int viewType) {
        // Accepts only the layout id that getItemViewType returns for every marker.
        if (viewType == R.layout.cell_load_more) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public int getItemViewType(Object object) {
        return R.layout.cell_load_more;
    }

    public static class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public LoadMoreViewHolder(FrameLayout cellView) {
            super(cellView);
            this.progressBar = cellView.findViewById(R.id.cell_load_more_progress_bar);
            // The tint is applied once, when the holder is built, and rebinding does not change
            // it.
            Util.setDrawableTint(this.progressBar.getIndeterminateDrawable(), PropertyManager.sharedInstance().lookUpKey(ColorRef.PRIMARY));
        }


    }
}
