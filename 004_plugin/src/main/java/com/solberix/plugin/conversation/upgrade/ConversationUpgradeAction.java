/*
 * Describes one data migration. Its default action runs every transfer from getTransfer against
 * the same dc inside a single DML call, and getVersion tells the manager whether and in what order
 * to run it.
 */
package com.solberix.plugin.conversation.upgrade;

import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.upgrade.transfer.ConversationDataTransfer;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据迁移
 */
public interface ConversationUpgradeAction {

    default List<ConversationDataTransfer> getTransfer() {
        return new ArrayList<>();
    }

    default void action() {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(dc -> {
                getTransfer().forEach(t -> t.transfer(dc));
                return null;
            });

        } catch (Exception e) {
            // A transfer failure surfaces unchecked, which stops the manager's upgrade loop.
            throw new RuntimeException(e);
        }


    }

    /**
     * 需要升级到对应的版本
     *
     * @return 版本
     */
    ConversationVersion getVersion();
}
