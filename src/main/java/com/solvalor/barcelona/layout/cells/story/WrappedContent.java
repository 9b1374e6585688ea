/*
 * Pairs a Content with the ItemViewType that decides which cell renders it, plus a ContentKey
 * built once from the content's key.
 */
package com.solvalor.barcelona.layout.cells.story;

import com.solvalor.barcelona.layout.cells.ItemViewType;
import com.solvalor.barcelona.persistence.model.Content;

public class WrappedContent {

    private final ItemViewType itemViewType;
    private final Content content;
    private final ContentKey itemKey;

    /**
     * Content must be non-null, since its key is read here.
     */
    WrappedContent(ItemViewType itemViewType, Content content) {
        this.itemViewType = itemViewType;
        this.content = content;
        this.itemKey = new ContentKey(content.getKey());
    }

    /**
     * The ordinal matches the ids that createViewHolderForItemViewType expects.
     */
    public int getItemViewTypeId() { return this.itemViewType.ordinal(); }

    public Content getContent() {
        return content;
    }

    public ContentKey getItemKey() {
        return itemKey;
    }
}
