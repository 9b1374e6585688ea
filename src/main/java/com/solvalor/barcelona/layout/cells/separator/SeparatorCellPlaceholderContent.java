package com.solvalor.barcelona.layout.cells.separator;

/**
 * Placeholder content for a Separator-Cell, identified by a unique key.
 */
public class SeparatorCellPlaceholderContent {
    /**
     * Every instance gets a fresh key, so no two placeholders ever compare equal.
     */
    private final SeparatorCellPlaceholderContentKey key;

    public SeparatorCellPlaceholderContent() {
        key = new SeparatorCellPlaceholderContentKey();
    }

    public SeparatorCellPlaceholderContentKey getKey() {
        return key;
    }
}
