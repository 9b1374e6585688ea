/*
 * Search kinds that are sent with a term to the API and also form part of cache collection ids.
 */
package com.solvalor.barcelona.feed;

public enum SearchType {
    TAG, TAG_SLUG, CATEGORY, CATEGORY_SLUG
}
