/*
 * AiModel with a name and table name; GroupByFilter holds one as metric.
 */
package com.solberix.plugin.ai.base.model.bi.widget;

import com.solberix.plugin.ai.base.model.bi.AiModel;

public interface Item extends AiModel {

    String getName();

    String getTableName();

}
