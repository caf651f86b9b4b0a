/*
 * Runs an operation with the thread's FineReportEntryType set to MOUNT and releases that slot in
 * finally, whether the operation returns or throws; any exception, checked or not, comes out
 * wrapped in a RuntimeException.
 */
package com.solberix.plugin.conversation.auth;

import com.solberix.dashboard.api.FineReportEntryType;
import com.solberix.event.trace.utils.ThreadLocalContextShelf;

public class ConversationAuthContextHelper {

    public static <T> T executeWithinContext(ExceptionalSupplier<T, Exception> operation) {
        try {
            ThreadLocalContextShelf.SHELF.setForThread(FineReportEntryType.MOUNT);
            return operation.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            ThreadLocalContextShelf.SHELF.release(FineReportEntryType.class);
        }
    }
}
