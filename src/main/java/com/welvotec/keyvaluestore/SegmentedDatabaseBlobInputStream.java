package com.welvotec.keyvaluestore;

import android.database.Cursor;

import java.io.InputStream;

/**
 * Reads one blob stored as consecutive rows: the blobs in the first column of the cursor's rows,
 * in row order, are read as one stream. The counterpart of SegmentedDatabaseBlobOutputStream. The
 * caller keeps ownership of the cursor.
 */
public class SegmentedDatabaseBlobInputStream extends InputStream {
    private final Cursor cursor;
    /**
     * Empty at first, so the first read moves the cursor to its first row.
     */
    private byte[] segment = new byte[0];
    private int position = 0;

    public SegmentedDatabaseBlobInputStream(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public int read() {
        if (!hasSegmentBytes()) {
            return -1;
        }
        // Masked to 0..255, so a byte 0xff reads as 255 rather than -1, the end marker.
        return segment[position++] & 0xff;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) {
        if (length == 0) {
            return 0;
        }
        if (!hasSegmentBytes()) {
            return -1;
        }
        // A read never crosses a segment: with rows of 4 and 3 bytes, 10-byte reads return 4, then
        // 3, then -1.
        int count = Math.min(length, segment.length - position);
        System.arraycopy(segment, position, bytes, offset, count);
        position += count;
        return count;
    }

    /**
     * Moves on to the next row when the current segment is used up; false at the end of the rows.
     */
    private boolean hasSegmentBytes() {
        // A loop, so rows holding empty blobs are skipped.
        while (position >= segment.length) {
            if (!cursor.moveToNext()) {
                return false;
            }
            segment = cursor.getBlob(0);
            position = 0;
        }
        return true;
    }
}
