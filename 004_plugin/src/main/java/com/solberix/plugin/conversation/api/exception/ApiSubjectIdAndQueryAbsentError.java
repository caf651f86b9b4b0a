/*
 * Unchecked error raised when neither a subject id nor a query was supplied.
 */
package com.solberix.plugin.conversation.api.exception;

public class ApiSubjectIdAndQueryAbsentError extends RuntimeException {

    public ApiSubjectIdAndQueryAbsentError() {
        super("subjectId and query can not be both absent");
    }
}
