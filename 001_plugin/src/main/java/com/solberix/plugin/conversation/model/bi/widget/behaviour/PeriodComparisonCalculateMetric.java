/*
 * Extends CalculateMetric with a current and a comparison date range for period-over-period
 * metrics; callSuper = true makes equals and hashCode also compare the inherited fields, not only
 * these four dates.
 */
package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.Model;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.time.LocalDate;

@Data
@EqualsAndHashCode(callSuper = true)
@Model("PeriodComparisonCalculateMetric")
public class PeriodComparisonCalculateMetric extends CalculateMetric {

    /**
     * 开始日期
     */
    private LocalDate currentStartDate;

    /**
     * 结束日期
     */
    private LocalDate currentEndDate;

    /**
     * 对比开始时间
     */
    private LocalDate compareStartDate;

    /**
     * 对比结束时间
     */
    private LocalDate compareEndDate;
}
