/*
 * Displays DFPAd objects in the ad cell layout. Each holder wraps an inflated DFPAdCellView, and
 * binding hands the ad to that view. Only DFPAd objects are accepted, and all of them map to the
 * single AD_CELL view type.
 */
package com.solvalor.barcelona.feed.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welvotec.library.feeds.RecyclerViewFeedViewAdapter;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.ads.DFPAd;
import com.solvalor.barcelona.layout.cells.ItemViewType;
import com.solvalor.barcelona.layout.cells.ads.DFPAdCellView;

public class DFPAdViewAdapter extends RecyclerViewFeedViewAdapter<Object> {

    private DFPAd.DFPAdDebugListener dfpAdDebugListener;

    public DFPAdViewAdapter(DFPAd.DFPAdDebugListener dfpAdDebugListener) {
        super();
        this.dfpAdDebugListener = dfpAdDebugListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflated root is cast to DFPAdCellView, so cell_index_ad must have that view as its
        // root. Passing false leaves attaching the view to the RecyclerView.
        return new DFPAdViewHolder((DFPAdCellView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_index_ad, parent, false ));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final Object object) {
        // Relies on acceptsContent having let through only DFPAd objects. Any other object would
        // throw ClassCastException here.
        DFPAdCellView cellView = (DFPAdCellView) viewHolder.itemView;
        cellView.setDFPAd((DFPAd)object);
    }

    @Override
    public int getItemViewType(Object object) {
        if (object instanceof DFPAd) {
            return ItemViewType.AD_CELL.ordinal();
        } else {
            throw new IllegalArgumentException("This adapter doesn't know how to handle objects like " + object);
        }
    }

    @Override
    public boolean acceptsContent(Object object) {
        if (object instanceof DFPAd) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean canBindViewType(int viewType) {
        if (viewType == ItemViewType.AD_CELL.ordinal()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Carries no extra fields; the ad view is reached through itemView.
     */
    public static class DFPAdViewHolder extends RecyclerView.ViewHolder {

        public DFPAdViewHolder(DFPAdCellView dfpAdCellView) {
            super(dfpAdCellView);
        }
    }
}
