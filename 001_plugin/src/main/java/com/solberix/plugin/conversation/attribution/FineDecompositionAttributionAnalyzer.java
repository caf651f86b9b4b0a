/*
 * Hands an attribution node to the first DecompositionAttributionCalculator whose match accepts
 * it, and returns that calculator's per-metric results. The calculators are fetched once from
 * ConversationContext in the constructor. When several match, their list order decides which one
 * wins. A node that no calculator accepts ends in an IllegalArgumentException.
 */
package com.solberix.plugin.conversation.attribution;

import com.solberix.plugin.conversation.bean.attribution.expression.AttributionNodeVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.result.AttributionMetricResult;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;

import java.util.List;

@AutoBind
public class FineDecompositionAttributionAnalyzer implements DecompositionAttributionAnalyzer {

    private final List<DecompositionAttributionCalculator> calculators;

    public FineDecompositionAttributionAnalyzer() {
        this.calculators = ConversationContext.getBeans(DecompositionAttributionCalculator.class);
    }

    @Override
    public List<AttributionMetricResult> analysis(AttributionNodeVariable attributionNodeVariable) {
        for (DecompositionAttributionCalculator calculator : calculators) {
            if (calculator.match(attributionNodeVariable)) {
                return calculator.calculateSubMetric(attributionNodeVariable);
            }
        }
        throw new IllegalArgumentException("No suitable calculator found for subMetricExpression: " + attributionNodeVariable);
    }
}
