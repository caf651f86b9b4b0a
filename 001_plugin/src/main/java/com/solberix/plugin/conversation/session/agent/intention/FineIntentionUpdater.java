/*
 * Wraps an Intention so changes can be chained and then read back with build. Each with- method
 * replaces the held intention with the result of an IntentionUtils refresh call and returns this.
 * removeDimensionModelAccordingTableField instead edits the held intention's dimension list in
 * place, so it can change the object passed to the constructor.
 */
package com.solberix.plugin.conversation.session.agent.intention;

import com.solberix.plugin.conversation.model.intent.CalculationFilter;
import com.solberix.plugin.conversation.model.intent.DimensionFilter;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;

import java.util.List;

public class FineIntentionUpdater implements IntentionUpdater {

    /**
     * This field is not final because every with- call swaps in the intention returned by
     * IntentionUtils.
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
        // This removes, in place, every dimension whose table field equals the argument. It calls
        // equals on each dimension's table field, so each dimension in the list needs a non-null
        // table field.
        this.intention.getDimension_list().removeIf(dimension -> dimension.getTable_field().equals(tableField));
        return this;
    }


}
