/*
 * Binds Gallery content, held in WrappedContent, to large or small story cells created by
 * StoryCell. Binding configures the cell as a gallery at the given category depth. It clears the
 * side padding of the image area in large cells and attaches a tap handler that reports the
 * wrapped object to feed listeners.
 */
package com.solvalor.barcelona.feed.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welvotec.library.feeds.RecyclerViewFeedViewAdapter;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.layout.ManagedViewHolder;
import com.solvalor.barcelona.layout.cells.ItemViewType;
import com.solvalor.barcelona.layout.cells.story.StoryCell;
import com.solvalor.barcelona.layout.cells.story.WrappedContent;
import com.solvalor.barcelona.persistence.model.Gallery;

public class GalleryViewAdapter extends RecyclerViewFeedViewAdapter<Object> {

    private int categoryDepth = 0;

    public GalleryViewAdapter(int categoryDepth) {
        this.categoryDepth = categoryDepth;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return StoryCell.createViewHolderForItemViewType(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final Object object) {
        ManagedViewHolder managedViewHolder = (ManagedViewHolder) viewHolder;

        if (object instanceof WrappedContent) {
            final WrappedContent content = (WrappedContent) object;

            StoryCell viewManager = (StoryCell) managedViewHolder.getViewManager();
            // The Gallery cast relies on acceptsContent having let through only wrappers that hold
            // a Gallery.
            viewManager.configure((Gallery)content.getContent(), getItemViewType(object), categoryDepth);

            // Large cells set left and right image padding to zero and keep top and bottom. The
            // null check covers layouts that have no image area.
            if (getItemViewType(object) == ItemViewType.STORY_CELL_LARGE.ordinal()) {
                View view = managedViewHolder.itemView.findViewById(R.id.cell_image_layout);
                if (view != null) {
                    view.setPadding(0, view.getPaddingTop(), 0, view.getPaddingBottom());
                }
            }

            // Reset on every bind, so a recycled holder reports the object it currently shows.
            managedViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyListenersViewWasTappedForContent(object);
                }
            });
        }
    }

    @Override
    public int getItemViewType(Object object) {
        // Any object that is not a WrappedContent throws IllegalArgumentException.
        if (object instanceof WrappedContent) {
            WrappedContent wrappedContent = (WrappedContent) object;
            return wrappedContent.getItemViewTypeId();
        } else {
            throw new IllegalArgumentException("This adapter doesn't know how to handle objects like "+object);
        }
    }

    @Override
    public boolean acceptsContent(Object object) {
        if (!(object instanceof WrappedContent)) {
            return false;
        }
        WrappedContent wrappedContent = (WrappedContent)object;
        if (wrappedContent.getContent() instanceof Gallery) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean canBindViewType(int viewType) {
        // Shares the large and small story cell types with the story adapter. Which adapter binds
        // an item is decided by acceptsContent.
        if (viewType == ItemViewType.STORY_CELL_LARGE.ordinal() || viewType == ItemViewType.STORY_CELL_SMALL.ordinal()) {
            return true;
        } else {
            return false;
        }
    }
}
