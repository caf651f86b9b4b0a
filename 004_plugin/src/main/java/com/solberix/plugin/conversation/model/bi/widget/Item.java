/*
 * Common model type for items that expose a name and a table name.
 */
package com.solberix.plugin.conversation.model.bi.widget;

import com.solberix.plugin.conversation.model.bi.AiModel;

public interface Item extends AiModel {
    String getName();
    String getTableName();
}
