/*
 * Contract for loading data for the chosen dimension fields of a table according to its load plan.
 * The shown implementation hands groups of fields to preload strategies.
 */
package com.solberix.plugin.conversation.load;

import com.solberix.plugin.ai.base.schema.TableFieldData;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.load.plan.TableLoadPlan;

import java.util.List;

public interface TableFieldEnumLoader {

    /**
     * 加载字段数据
     *
     * @param tableLoadPlan           表加载计划
     * @param dimensionFieldsToLoad   需要加载的字段
     * @return 加载后的字段数据
     */
    List<TableFieldData> load(TableLoadPlan tableLoadPlan, List<TableFieldInfo> dimensionFieldsToLoad);

}
