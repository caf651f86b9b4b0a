/*
 * A chainable contract for editing an Intention. Each method applies one change and returns the
 * updater: new dimensions, dimension filters or calculation filters, a null visual hint, contain
 * operators, or removing dimensions by table field. build returns the resulting intention.
 */
package com.solberix.plugin.conversation.session.agent.intention;

import com.solberix.plugin.conversation.model.intent.CalculationFilter;
import com.solberix.plugin.conversation.model.intent.DimensionFilter;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Intention;

import java.util.List;

public interface IntentionUpdater {

    Intention build();

    IntentionUpdater withNewDimension(List<DimensionModel> dimensionList);

    IntentionUpdater withNewDimensionFilter(List<DimensionFilter> dimensionFilter);

    IntentionUpdater withNullVisHint();

    IntentionUpdater withContainOperator();

    IntentionUpdater withNewCalculationFilterList(List<CalculationFilter> calculationFilterList);

    IntentionUpdater removeDimensionModelAccordingTableField(String tableField);

}
