package com.solberix.plugin.conversation.dao;

import com.fr.stable.db.accessor.DBAccessor;

/**
 * Holds the DB accessor that the host hands to ConversationDBBridge.onDBAvailable, for the
 * services and repositories that run their query and DML actions through it.
 */
public class ConversationDBAccessorManager {

    private static volatile DBAccessor dbAccessor;

    private ConversationDBAccessorManager() {
    }

    public static DBAccessor getDbAccessor() {
        return dbAccessor;
    }

    public static void setDbAccessor(DBAccessor dbAccessor) {
        ConversationDBAccessorManager.dbAccessor = dbAccessor;
    }
}
