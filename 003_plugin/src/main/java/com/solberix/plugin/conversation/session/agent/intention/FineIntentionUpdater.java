/*
 * Applies a chain of edits to an Intention. Each with... method replaces the held intention with
 * the result of the matching IntentionUtils refresh call and returns this, so each step sees the
 * result of the one before. build returns whatever is held after the last step. Steps take effect
 * in the order they are called.
 */
package com.solberix.plugin.conversation.session.agent.intention;

import com.solberix.plugin.ai.base.model.intent.CalculationFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;

import java.util.List;

public class FineIntentionUpdater implements IntentionUpdater {

    /**
     * Reassigned by every with... step, so build may return a different object from the one given
     * to the constructor.
     */
    private Intention intention;

    @Override
    public Intention build() {
        return intention;
    }

    public FineIntentionUpdater(Intention originIntention) {
        this.intention = originIntention;
    }


    @Override
    public IntentionUpdater withNewDimension(List<DimensionModel> dimensionList) {
        this.intention = IntentionUtils.refreshIntentionWithNewDimension(intention, dimensionList);
        return this;
    }

    @Override
    public IntentionUpdater withNewDimensionFilter(List<DimensionFilter> dimensionFilter) {
        this.intention = IntentionUtils.refreshIntentionWithNewDimensionFilter(intention, dimensionFilter);
        return this;
    }

    @Override
    public IntentionUpdater withNullVisHint() {
        this.intention = IntentionUtils.refreshIntentionWithNullVisHint(intention);
        return this;
    }

    @Override
    public IntentionUpdater withContainOperator() {
        this.intention = IntentionUtils.updateDimensionFilterToContainOperator(intention);
        return this;
    }

    @Override
    public IntentionUpdater withNewCalculationFilterList(List<CalculationFilter> calculationFilterList) {
        this.intention = IntentionUtils.refreshIntentionWithNewCalculationFilter(intention, calculationFilterList);
        return this;
    }

    @Override
    public IntentionUpdater removeDimensionModelAccordingTableField(String tableField) {
        // Unlike the other steps, this edits the dimension list of the currently held intention in
        // place instead of replacing it. If no step has run before, that is the constructor's own
        // object.
        intention.getDimension_list().removeIf(dimension -> dimension.getTable_field().equals(tableField));
        return this;
    }

}
