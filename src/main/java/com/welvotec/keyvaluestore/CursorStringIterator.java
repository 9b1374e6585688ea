package com.welvotec.keyvaluestore;

import android.database.Cursor;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the strings in the first column of a cursor's rows. Closing the iterator closes the
 * cursor.
 */
public class CursorStringIterator implements Iterator<String>, Closeable {
    private final Cursor cursor;

    public CursorStringIterator(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public boolean hasNext() {
        // A fresh cursor sits at -1. With 3 rows, hasNext holds at positions -1, 0 and 1; on an
        // empty cursor, -1 < -1 is false.
        return cursor.getPosition() < cursor.getCount() - 1;
    }

    @Override
    public String next() {
        if (!cursor.moveToNext()) {
            throw new NoSuchElementException();
        }
        return cursor.getString(0);
    }

    @Override
    public void close() {
        cursor.close();
    }

    /**
     * Reads the remaining strings in row order, then closes the cursor.
     */
    public Collection<String> toCollectionAndClose() {
        try {
            Collection<String> strings = new ArrayList<>();
            while (hasNext()) {
                strings.add(next());
            }
            return strings;
        } finally {
            // The cursor is closed even when reading fails.
            close();
        }
    }
}
