/*
 * Contract for editing an Intention step by step: every modifier returns an IntentionUpdater so
 * calls can chain, and build yields the result.
 */
package com.solberix.plugin.conversation.session.agent.intention;

import com.solberix.plugin.ai.base.model.intent.CalculationFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;

import java.util.List;

public interface IntentionUpdater {

    Intention build();

    IntentionUpdater withNewDimension(List<DimensionModel> dimensionList);

    IntentionUpdater withNewDimensionFilter(List<DimensionFilter> dimensionFilterList);

    IntentionUpdater withNullVisHint();

    IntentionUpdater withContainOperator();

    IntentionUpdater withNewCalculationFilterList(List<CalculationFilter> calculationFilterList);

    /**
     * Removes every dimension whose table field equals the given string.
     */
    IntentionUpdater removeDimensionModelAccordingTableField(String tableField);
}
