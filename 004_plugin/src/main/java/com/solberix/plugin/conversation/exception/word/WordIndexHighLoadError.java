/*
 * Memory shortfall error for the word index; each value is divided by one million, so 2500000
 * shows as 2.5 MB.
 */
package com.solberix.plugin.conversation.exception.word;

public class WordIndexHighLoadError extends RuntimeException {

    public WordIndexHighLoadError(double neededMemory, long availableMemory) {
        super("Word index high load error, " + neededMemory / (1000 * 1000) + " MB needed, " + availableMemory / 1E06 + " MB available");
    }
}
