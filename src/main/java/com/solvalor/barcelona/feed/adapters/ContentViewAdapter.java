/*
 * Binds Story, SunshineGirl and Pointer content, held in WrappedContent, to large or small story
 * cells. View holders come from StoryCell. Each cell's media-click events reach an inner
 * subscriber, which re-posts them on this adapter's bus to the registered listener. Binding
 * configures the cell with the category depth and attaches a tap handler. It then sets image
 * visibility and padding from the cell size, tabloid mode and whether featured media exists.
 */
package com.solvalor.barcelona.feed.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.eventbus.Subscribe;
import com.welvotec.library.feeds.RecyclerViewFeedViewAdapter;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.layout.ManagedViewHolder;
import com.solvalor.barcelona.layout.cells.ItemViewType;
import com.solvalor.barcelona.layout.cells.story.StoryCell;
import com.solvalor.barcelona.layout.cells.story.WrappedContent;
import com.solvalor.barcelona.persistence.model.FeaturedMedia;
import com.solvalor.barcelona.persistence.model.Pointer;
import com.solvalor.barcelona.persistence.model.Story;
import com.solvalor.barcelona.persistence.model.SunshineGirl;
import com.solvalor.barcelona.propertyManager.BoolRef;
import com.solvalor.barcelona.util.SingleListenerBus;
import com.solvalor.barcelona.util.Util;

public class ContentViewAdapter extends RecyclerViewFeedViewAdapter<Object> {

    /**
     * Passed to every cell's configure call on bind.
     */
    private int categoryDepth = 0;

    public ContentViewAdapter(int categoryDepth) {
        this.categoryDepth = categoryDepth;
    }

    /**
     * Receives the re-posted media-click events. Its listener is set through
     * setOnMediaClickedListener.
     */
    private SingleListenerBus listenerBus = new SingleListenerBus();

    public void setOnMediaClickedListener(Object listener) {
        this.listenerBus.setListener(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast on the next line requires every holder built by StoryCell to carry a StoryCell
        // view manager. Each new cell is then subscribed to imageClickedListener.
        final ManagedViewHolder viewHolder = StoryCell.createViewHolderForItemViewType(parent, viewType);
        StoryCell viewManager = (StoryCell) viewHolder.getViewManager();
        viewManager.setOnMediaClickedListener(imageClickedListener);
        return viewHolder;
    }

    /**
     * Field initializers run before the constructor body, so this subscriber already exists when
     * the first holder is created. Each event it gets is forwarded unchanged to listenerBus.
     */
    private Object imageClickedListener = new Object() {
        @Subscribe
        public void imageClicked(StoryCell.MediaContentElementClickedOnContentEvent event ) {
            ContentViewAdapter.this.listenerBus.post( event );
        }
    };

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final Object object) {
        ManagedViewHolder managedViewHolder = (ManagedViewHolder) viewHolder;

        // Objects that are not WrappedContent are ignored here, with no error.
        if (object instanceof WrappedContent) {
            final WrappedContent content = (WrappedContent) object;

            StoryCell viewManager = (StoryCell) managedViewHolder.getViewManager();
            viewManager.configure(content.getContent(), getItemViewType(object), categoryDepth);

            // A new click listener is set on every bind. This replaces the one left on a recycled
            // holder, so a tap reports the object bound most recently.
            managedViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyListenersViewWasTappedForContent(object);
                }
            });

            // Resets left, top and right padding to zero on every bind, because recycled holders
            // may still carry padding from an earlier large cell; -1 keeps the current bottom.
            this.padStoryImageView(managedViewHolder, 0, 0, 0, -1);


            //small cells show the image layout only for tabloid papers or content with featured media
            if (this.getItemViewType(object) == ItemViewType.STORY_CELL_SMALL.ordinal()) {
                View imageLayoutView = managedViewHolder.itemView.findViewById(R.id.cell_image_layout);
                if (Util.paperIsTabloid() || content.getContent().getFeaturedMedia().isPresent()) {
                    imageLayoutView.setVisibility(View.VISIBLE);
                } else {
                    imageLayoutView.setVisibility(View.GONE);
                }
            }

            // Null when the content has no featured media. This lets the two checks below treat
            // absent media and an empty media list the same way.
            FeaturedMedia featuredMedia = content.getContent().getFeaturedMedia().orNull();

            // A large cell with no media: tabloid papers return at once and keep the default
            // layout. Other papers switch the cell into its no-media configuration.
            if (this.getItemViewType(object) == ItemViewType.STORY_CELL_LARGE.ordinal() && (featuredMedia == null || featuredMedia.getAllMedia().isEmpty())) {
                if (Util.paperIsTabloid()) {
                    return;
                }
                viewManager.configureForNoFeaturedMedia();
            }

            // A large cell with media, when full width is not forced, insets the image on the
            // left, top and right by the cell padding dimension. For example, 16px gives (16, 16,
            // 16, current bottom).
            if (!BoolRef.CELL_STORY_ALWAYS_FULL_WIDTH.get() && this.getItemViewType(object) == ItemViewType.STORY_CELL_LARGE.ordinal() && featuredMedia != null && !featuredMedia.getAllMedia().isEmpty()) {
                int storyCellPadding = (int) managedViewHolder.itemView.getResources().getDimension(R.dimen.barcelona_story_cell_padding);
                this.padStoryImageView(managedViewHolder, storyCellPadding, storyCellPadding, storyCellPadding, -1);
            }
        }
    }

    @Override
    public int getItemViewType(Object object) {
        // The view type id comes from the wrapper itself. Any other object throws
        // IllegalArgumentException.
        if (object instanceof WrappedContent) {
            WrappedContent wrappedContent = (WrappedContent) object;
            return wrappedContent.getItemViewTypeId();
        } else {
            throw new IllegalArgumentException("This adapter doesn't know how to handle objects like " + object);
        }
    }

    @Override
    public boolean acceptsContent(Object object) {
        if (!(object instanceof WrappedContent)) {
            return false;
        }
        WrappedContent wrappedContent = (WrappedContent)object;
        // Only these three wrapped model types are accepted. Galleries, ads and the load-more
        // marker are left to other adapters.
        if (wrappedContent.getContent() instanceof Story || wrappedContent.getContent() instanceof SunshineGirl || wrappedContent.getContent() instanceof Pointer) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean canBindViewType(int viewType) {
        // Claims only the large and small story cell ordinals.
        if (viewType == ItemViewType.STORY_CELL_LARGE.ordinal() || viewType == ItemViewType.STORY_CELL_SMALL.ordinal()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A negative argument keeps that side's current padding. For example, (0, 0, 0, -1) on a view
     * with a bottom padding of 8 gives (0, 0, 0, 8).
     */
    private void padStoryImageView(ManagedViewHolder managedViewHolder, int leftPxs, int topPxs, int rightPxs, int bottomPxs) {
        View imageView  = managedViewHolder.itemView.findViewById(R.id.cell_image_layout);
        int newLeft = leftPxs < 0 ? imageView.getPaddingLeft() : leftPxs;
        int newTop = topPxs < 0 ? imageView.getPaddingTop() : topPxs;
        int newRight = rightPxs < 0 ? imageView.getPaddingRight() : rightPxs;
        int newBottom = bottomPxs < 0 ? imageView.getPaddingBottom() : bottomPxs;
        imageView.setPadding(newLeft, newTop, newRight, newBottom);
    }
}
