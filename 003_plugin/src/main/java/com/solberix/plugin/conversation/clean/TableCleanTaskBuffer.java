/*
 * In-memory accumulator for CSV backup text. It starts with 1 MiB of capacity and refuses any
 * append that would push its length past 300 MiB, throwing TableCleanBufferOutOfSizeException
 * instead.
 */
package com.solberix.plugin.conversation.clean;

import com.solberix.plugin.conversation.exception.TableCleanBufferOutOfSizeException;

public class TableCleanTaskBuffer {
    private final int DEFAULT_BUFFER_SIZE = 1024 * 1024;
    private final long MAX_BUFFER_ALLOWED_SIZE = 300L * 1024 * 1024;
    private final StringBuilder buffer = new StringBuilder(DEFAULT_BUFFER_SIZE);

    public void addRecord(String row) {
        // The limit counts characters, not bytes, and a rejected row leaves the buffer unchanged.
        if (row.length() + buffer.length() > MAX_BUFFER_ALLOWED_SIZE) {
            throw new TableCleanBufferOutOfSizeException(row.length(), buffer.length());
        }
        buffer.append(row);
    }

    public String getAllRecords() {
        return buffer.toString();
    }

    public void clearAllRecords() {
        buffer.delete(0, buffer.length());
    }
}
