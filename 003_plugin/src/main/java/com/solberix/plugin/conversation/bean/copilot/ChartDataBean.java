/*
 * Carries chart results column by column: each inner list of fieldData holds one field's values,
 * which ChartRowDataBean.fromChartDataBean turns into rows.
 */
package com.solberix.plugin.conversation.bean.copilot;

import com.solberix.plugin.ai.base.model.intent.base.NumberUnitType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ChartDataBean {
    private List<String> fieldIds;
    private List<String> dIds;
    private List<String> fieldNames;
    private List<List<Object>> fieldData;
    /**
     * May be null; no other list here is annotated so.
     */
    @Nullable
    private List<NumberUnitType> numberUnitTypes;
}
