/*
 * Collects, across all chart resolution parameters, the description of every calculation in each
 * non-null intention. It then streams one localized thinking message that lists those metrics for
 * prediction model selection.
 */
package com.solberix.plugin.conversation.task.predict;

import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.task.utils.IntentionDescriptionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class SelectPredictionModelTask extends AbstractTask {
    @Override
    protected void realExecute(TaskContext context) throws Exception {
        List<ChartResolutionParams> chartResolutionParamsList = context.<List<ChartResolutionParams>>getContextValue("chartResolutionParamsList").orElseThrow(()->new RuntimeException("chartResolutionParamsList missing"));
        // Parameters without an intention are skipped; descriptions keep list order and duplicates
        // are not removed.
        List<String> metrics = chartResolutionParamsList.stream().map(ChartResolutionParams::getIntention)
                .filter(Objects::nonNull)
                .flatMap(i -> i.getCalculation_list().stream())
                .map(i -> IntentionDescriptionUtils.getCalculationDesc(null, i, context.getLocale()))
                .collect(Collectors.toList());
        // List.toString renders the descriptions in brackets, so two metrics A and B give "[A,
        // B]", which is inserted into the localized template.
        thinking(context, Collections.singletonList(getLocalText(context.getLocale(),"Fine-Plugin-ChatBI_Select_Predict_Model", metrics.toString())));
    }

    @Override
    public String getType() {
        return "SelectPredictionModel";
    }
}
