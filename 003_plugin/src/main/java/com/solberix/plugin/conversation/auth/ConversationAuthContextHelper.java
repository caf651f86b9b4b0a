/*
 * Runs a supplied operation with the thread's report entry type set to MOUNT and logs the type
 * read back from the shelf. A finally block then releases that entry, so it does not stay on the
 * thread after the call, even when the operation fails.
 */
package com.solberix.plugin.conversation.auth;

import com.solberix.dashboard.api.FineReportEntryType;
import com.solberix.event.trace.utils.ThreadLocalContextShelf;
import com.fr.log.FineLoggerFactory;

public class ConversationAuthContextHelper {

    public static <T> T executeWithinContext(ExceptionalSupplier<T, Exception> operation) {
        try {
            FineLoggerFactory.getLogger().info("Start execute with in conversation authority context");
            ThreadLocalContextShelf.SHELF.setForThread(FineReportEntryType.MOUNT);
            // The value is read back only for the log line; a missing entry is logged as the text
            // null.
            FineReportEntryType entryType = (FineReportEntryType) ThreadLocalContextShelf.SHELF.get(FineReportEntryType.class);
            String type = (entryType == null) ? "null" : entryType.name();
            FineLoggerFactory.getLogger().info("Conversation authority context entry type:" + type);
            // Any exception from the operation, checked or not, is wrapped in a RuntimeException,
            // so callers only see unchecked failures.
            return operation.get();
        } catch (Exception e) {
            // 捕获并处理异常
            throw new RuntimeException(e);
        } finally {
            // 释放上下文
            ThreadLocalContextShelf.SHELF.release(FineReportEntryType.class);
        }
    }
}
