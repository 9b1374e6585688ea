package com.welvotec.keyvaluestore;

import android.content.ContentValues;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one blob as consecutive rows of at most 65536 bytes each, numbered from 0 in the segment
 * index column, so a reader can rebuild it by ordering on that column.
 */
public class SegmentedDatabaseBlobOutputStream extends OutputStream {
    private SQLiteDatabase database;
    private ContentValuesTemplateFactory contentValuesTemplateFactory;
    private ByteArrayOutputStream buffer = null;
    private int nextSegment = 0;

    public interface ContentValuesTemplateFactory {
        ContentValues create();
        String getTableName();
        String getBlobColumnName();
        String getSegmentIndexColumnName();
    }

    public static abstract class AbstractContentValuesTemplateFactory implements ContentValuesTemplateFactory {
        private final String tableName;
        private final String blobColumnName;
        private final String segmentIndexColumnName;

        public AbstractContentValuesTemplateFactory(String tableName, String blobColumnName, String segmentIndexColumnName) {
            this.tableName = tableName;
            this.blobColumnName = blobColumnName;
            this.segmentIndexColumnName = segmentIndexColumnName;
        }

        @Override
        public String getTableName() {
            return tableName;
        }

        @Override
        public String getBlobColumnName() {
            return blobColumnName;
        }

        @Override
        public String getSegmentIndexColumnName() {
            return segmentIndexColumnName;
        }
    }

    public SegmentedDatabaseBlobOutputStream(SQLiteDatabase database, ContentValuesTemplateFactory contentValuesTemplateFactory) {
        this.database = database;
        this.contentValuesTemplateFactory = contentValuesTemplateFactory;
        buffer = new ByteArrayOutputStream();
    }

    /**
     * Writes the specified byte to this stream. Only the eight low-order bits
     * of the argument <code>b</code> are written.
     *
     * @param b the <code>byte</code>.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b});
    }

    /**
     * Write to the stream.
     *
     * @param bytes The bytes to write
     * @throws IOException if there is an I/O error.
     */
    @Override
    public void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    /**
     * Writes <code>length</code> bytes from the specified byte array
     * starting at offset <code>offset</code> to this output stream.
     * Every time the buffer fills up, it is written to the database as one segment.
     *
     * @param bytes  the data.
     * @param offset the start offset in the data.
     * @param length the number of bytes to write.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        // A do-while, so a zero-length write still runs once and writes nothing. A 150000-byte
        // write becomes two full segments of 65536 and leaves 18928 bytes buffered.
        do {
            // Each segment row holds at most 65536 bytes
            int bufferSpace = 65536 - buffer.size();
            int bytesToWriteToBuffer = Math.min(bufferSpace, length);

            buffer.write(bytes, offset, bytesToWriteToBuffer);

            // Flushing only on a full buffer keeps every segment but the last at exactly 65536
            // bytes.
            if (buffer.size() >= 65536) {
                flush();
            }

            offset += bytesToWriteToBuffer;
            length -= bytesToWriteToBuffer;
        }
        while (length > 0);
    }

    /**
     * Flush the stream. This will write any buffered
     * bytes to the database as a new segment.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void flush() throws IOException {
        // An explicit flush of a partial buffer also produces a short segment, so only the last
        // segment being short is not guaranteed.
        if (buffer.size() > 0) {
            ContentValues values = contentValuesTemplateFactory.create();
            values.put(contentValuesTemplateFactory.getSegmentIndexColumnName(), nextSegment);
            values.put(contentValuesTemplateFactory.getBlobColumnName(), buffer.toByteArray());
            // The buffer is cleared before the insert, so if insertOrThrow fails, those bytes are
            // dropped and nextSegment is not advanced.
            buffer.reset();

            database.insertOrThrow(contentValuesTemplateFactory.getTableName(), null, values);
            // The index advances only after a successful insert, so segment numbers stay
            // contiguous.
            nextSegment++;
        }
    }

    /**
     * Close the stream. This method will flush the stream and write any buffered data.
     */
    @Override
    public void close() throws IOException {
        if (buffer == null) {
            // Stream has already been closed
            return;
        }

        // A stream that never received a byte is rejected, so no blob is stored with zero
        // segments.
        if (buffer.size() == 0 && nextSegment == 0) {
            throw new IOException("Nothing written before close");
        }

        flush();
        // A null buffer marks the stream as closed, so a second close returns early. Writing after
        // close throws a NullPointerException.
        buffer = null;

        super.close();
    }
}
