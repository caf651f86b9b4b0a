/*
 * Converts a whole Intention into one flat list of GlobalBehaviour objects. Each component list of
 * the intention, plus three single components, is walked in a fixed order. Every non-null
 * component goes to the mapper that IntentionMapperManager returns for the context's intention
 * status. All results collect in one shared list, which is then sorted by each behaviour's index,
 * so the walk order only matters between behaviours with equal indexes.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.plugin.conversation.mapper.IntentionMapperManager;
import com.solberix.plugin.conversation.mapper.Parser;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.mapper.parser.IntentModelParser;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.intent.IntentModel;
import com.solberix.plugin.conversation.model.intent.Intention;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@Parser("Intent")
public class IntentionParser implements IntentModelParser<Intention> {
    @Override
    public List<GlobalBehaviour> parse(Intention intention, ParserContext context) {

        List<GlobalBehaviour> mappedBehaviours = new ArrayList<>();
        // Every lambda appends into the same mappedBehaviours list rather than returning a result
        // per component.
        intention.getMetric_list().forEach(f -> parseIntentModel(context, f, mappedBehaviours));
        intention.getCalculation_list().forEach(f -> parseIntentModel(context, f, mappedBehaviours));
        intention.getCalculation_filter_list().forEach(f -> parseIntentModel(context, f, mappedBehaviours));
        // Single components may be null; parseIntentModel skips them instead of failing.
        parseIntentModel(context, intention.getCalculation_condition_filter(), mappedBehaviours);

        intention.getDimension_filter_list().forEach(f -> parseIntentModel(context, f, mappedBehaviours));
        intention.getDimension_list().forEach(f -> parseIntentModel(context, f, mappedBehaviours));
        intention.getTime_unit_list().forEach(f -> parseIntentModel(context, f, mappedBehaviours));
        intention.getDate_range_list().forEach(f -> parseIntentModel(context, f, mappedBehaviours));
        parseIntentModel(context, intention.getDate_condition_filter(), mappedBehaviours);
        parseIntentModel(context, intention.getDimension_enum_vs(), mappedBehaviours);
        return reorderByIndex(mappedBehaviours);
    }


    @NotNull
    private static List<GlobalBehaviour> reorderByIndex(List<GlobalBehaviour> mappedBehaviours) {
        // Stream sorting is stable for this ordered list, so equal indexes keep the walk order,
        // and an index of Integer.MIN_VALUE, as TimeUnitParser can set, comes first.
        return mappedBehaviours.stream().sorted(Comparator.comparingInt(GlobalBehaviour::getIndex)).collect(Collectors.toList());
    }

    private static void parseIntentModel(ParserContext context, IntentModel intentModel, List<GlobalBehaviour> mappedBehaviours) {
        if (intentModel != null) {
            // The mapper is looked up again for every component, always by the same intention
            // status.
            List<GlobalBehaviour> behaviours = IntentionMapperManager.getMapper(context.intentionStatus()).parseIntentModel(intentModel, context);
            mappedBehaviours.addAll(behaviours);
        }
    }
}
