/*
 * A key whose equality and hash depend only on a number taken from a static counter when it is
 * constructed. Keys from different constructions therefore differ, and only the same key, or one
 * with an equal index, matches.
 */
package com.solvalor.barcelona.layout.cells.separator;

public class SeparatorCellPlaceholderContentKey {

    /**
     * Next index to be used by keys...
     */
    private static int nextIndex = 0;

    /**
     * Index for the current key...
     */
    private final int index;

    /**
     * The first key gets index 0, the next gets 1, and so on. hashCode returns this index
     * directly.
     */
    SeparatorCellPlaceholderContentKey() {
        index = nextIndex;
        nextIndex = index + 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SeparatorCellPlaceholderContentKey that = (SeparatorCellPlaceholderContentKey) o;

        return index == that.index;
    }

    @Override
    public int hashCode() {
        return index;
    }
}
