/*
 * Unchecked exception for preload memory errors, optionally reporting expected, used and free
 * amounts.
 */
package com.solberix.plugin.conversation.exception;

public class PreloadMemoryException extends RuntimeException {

    public PreloadMemoryException() {
        super("Preload memory error");
    }

    public PreloadMemoryException(long shouldUse, long used, long free) {
        // Each count is divided by 1,000,000.0, so 2500000 prints as 2.5 MB.
        super("Preload memory error, expected " + shouldUse / 1000000.0
                + " MB, used " + used / 1000000.0 + " MB, free " + free / 1000000.0 + " MB");
    }
}
