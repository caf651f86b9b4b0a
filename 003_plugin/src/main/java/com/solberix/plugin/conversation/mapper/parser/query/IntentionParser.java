/*
 * Drives the mapping of a whole intention. Each part is handed, one kind after another, to the
 * parser that IntentionMapperManager returns for the context's intention status, and all resulting
 * behaviours are collected into one list. That list is then sorted by index, so the order of the
 * calls in parse only settles the order among equal or missing indexes.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.plugin.ai.base.mapper.Parser;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.intent.IntentModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.conversation.mapper.IntentionMapperManager;
import com.solberix.plugin.conversation.mapper.parser.IntentModelParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 注意转化完的behaviour需要按照index重新排序
 */
@Parser("Intent")
public class IntentionParser implements IntentModelParser<Intention> {


    /**
     * The list fields other than date_filter_expression_list are iterated directly and must not be
     * null. The single-model fields may be null, because parseIntentModel skips null models.
     */
    @Override
    public List<GlobalBehaviour> parse(Intention intention, ParserContext context) {
        List<GlobalBehaviour> mappedBehaviours = new ArrayList<>();
        intention.getMetric_list().forEach(f -> parseIntentModel(context, f, mappedBehaviours));
        intention.getCalculation_list().forEach(f -> parseIntentModel(context, f, mappedBehaviours));
        intention.getCalculation_filter_list().forEach(f -> parseIntentModel(context, f, mappedBehaviours));
        parseIntentModel(context, intention.getCalculation_condition_filter(), mappedBehaviours);
        intention.getDimension_filter_list().forEach(f -> parseIntentModel(context, f, mappedBehaviours));
        intention.getDimension_list().forEach(f -> parseIntentModel(context, f, mappedBehaviours));
        intention.getTime_unit_list().forEach(f -> parseIntentModel(context, f, mappedBehaviours));
        intention.getDate_range_list().forEach(f -> parseIntentModel(context, f, mappedBehaviours));
        ListUtils.emptyIfNull(intention.getDate_filter_expression_list()).forEach(f -> parseIntentModel(context, f, mappedBehaviours));
        parseIntentModel(context, intention.getDate_condition_filter(), mappedBehaviours);
        parseIntentModel(context, intention.getDimension_enum_vs(), mappedBehaviours);
        return reorderByIndex(mappedBehaviours);
    }

    /**
     * Stream sorting of an ordered list is stable, so behaviours with equal indexes, or with none,
     * keep the order in which parse collected them.
     */
    @NotNull
    private static List<GlobalBehaviour> reorderByIndex(List<GlobalBehaviour> mappedBehaviours) {
        // Returns a new list; negative indexes, such as shifted DimensionFilter selects, come
        // first. Behaviours without an index (the metrics of calculations) follow the others.
        return mappedBehaviours.stream()
                .sorted(Comparator.comparing(GlobalBehaviour::getIndex, Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
    }


    /**
     * 解析意图模型，并将得到的behaviour加入mappedBehaviours
     */
    private static void parseIntentModel(ParserContext context, IntentModel intentModel, List<GlobalBehaviour> mappedBehaviours) {
        if (intentModel != null) {
            // The mapper is looked up again for each model from the context's intention status,
            // and each returned list is appended in order, which fixes the tie order that
            // reorderByIndex preserves.
            List<GlobalBehaviour> behaviours = IntentionMapperManager.getMapper(context.intentionStatus()).parseIntentModel(intentModel, context);
            mappedBehaviours.addAll(behaviours);
        }
    }
}
