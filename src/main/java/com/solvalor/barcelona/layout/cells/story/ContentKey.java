package com.solvalor.barcelona.layout.cells.story;

/**
 * Value wrapper around a content key string.
 */
class ContentKey {
    private final String contentKey;

    /**
     * @param ck the content key for the content item.
     */
    public ContentKey(String ck) {
        this.contentKey = ck;
    }

    /**
     * @return the content key for the content item.
     */
    public String getContentKey() {
        return this.contentKey;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        ContentKey that = (ContentKey) object;

        // Two keys are equal when both wrapped strings are null or the strings are equal, so a
        // null key matches only another null key.
        return this.contentKey != null ?
                this.contentKey.equals(that.contentKey) : that.contentKey == null;
    }

    @Override
    public int hashCode() {
        // Null maps to 0, which keeps hashCode consistent with equals for null keys.
        return this.contentKey != null ? this.contentKey.hashCode() : 0;
    }
}
