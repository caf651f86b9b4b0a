/*
 * Lombok-generated data holder that bundles a merged query sentence, chart data beans, intentions,
 * a callAgent flag and a code string, with no-argument and all-argument constructors plus getters,
 * setters, equals and hashCode.
 */
package com.solberix.plugin.conversation.task.multi.result;

import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubProblemCodeAgentResult {
    private QuerySentence mergeCompletedSentence;
    private List<ChartDataBean> chartDataBeans;
    private List<Intention> intentionList;
    private boolean callAgent;
    private String code;
}
