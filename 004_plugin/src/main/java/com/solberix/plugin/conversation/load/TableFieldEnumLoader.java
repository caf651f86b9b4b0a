/*
 * Contract for building field data for the given dimension fields under a table load plan;
 * FineTableFieldEnumLoader implements it by each field's pre-load type.
 */
package com.solberix.plugin.conversation.load;

import com.solberix.plugin.conversation.bean.subject.TableFieldData;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.load.plan.TableLoadPlan;

import java.util.List;

public interface TableFieldEnumLoader {


    List<TableFieldData> load(TableLoadPlan tableLoadPlan, List<TableFieldInfo> dimensionFieldsToLoad);
}
