/*
 * Word index build failure, with a default message or a caller-given one.
 */
package com.solberix.plugin.conversation.exception.word;

public class WordIndexError extends RuntimeException {

    public WordIndexError() {
        super("Build word index error");
    }

    public WordIndexError(String msg) {
        super(msg);
    }
}
