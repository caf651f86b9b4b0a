/*
 * A single conversion step run against a DAO context during a database upgrade.
 */
package com.solberix.plugin.conversation.upgrade.transfer;

import com.fr.stable.db.dao.DAOContext;

/**
 * @Description 数据转换策略, 主要应用在数据库升级的过程中转换数据
 */

public interface ConversationDataTransfer {
    void transfer(DAOContext daoContext);
}
