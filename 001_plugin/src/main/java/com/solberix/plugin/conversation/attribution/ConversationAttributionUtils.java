/*
 * Counts the distinct values of each dimension field and keeps only dimensions whose count falls
 * in the accepted range, returning field and count pairs in input order.
 */
package com.solberix.plugin.conversation.attribution;

import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConversationAttributionUtils {
    public static List<DistinctDimensionSize> getDistinctDimensionSizes(List<TableFieldDataBean> tableFieldDataBeans) {
        List<DistinctDimensionSize> distinctDimensionSizes = new ArrayList<>();
        for (TableFieldDataBean tableFieldDataBean : tableFieldDataBeans) {
            // 只考虑维度
            if (tableFieldDataBean.getFieldType() != FieldType.Dimension) {
                continue;
            }
            List<Object> dimensionValues = tableFieldDataBean.getFieldData().getData();
            int distinctSize = getDistinctSize(dimensionValues);

            // 过滤掉不符合的
            if (distinctSize <= 2 || distinctSize >= 10000) {
                continue;
            }
            DistinctDimensionSize distinctDimensionSize = new DistinctDimensionSize();
            distinctDimensionSize.setField(tableFieldDataBean);
            distinctDimensionSize.setDistinctSize(distinctSize);
            distinctDimensionSizes.add(distinctDimensionSize);
        }
        return distinctDimensionSizes;
    }

    private static int getDistinctSize(List<Object> dimensionValues) {
        if (dimensionValues == null) {
            return 0;
        }
        // Counting through a HashSet relies on equals and hashCode, and a null entry counts as one
        // value.
        Set<Object> distinctValues = new HashSet<>(dimensionValues);
        return distinctValues.size();
    }

}
