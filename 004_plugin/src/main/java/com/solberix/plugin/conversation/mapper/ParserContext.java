/*
 * Shared state passed to intent parsers. It holds the intention and its status, field metadata
 * looked up by table and field name, and a table-to-transfer-id lookup. It also keeps lists where
 * parsers record behaviours attached to dimensions and time units, so later parsing can reuse
 * them.
 */
package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType;

import java.util.Collection;
import java.util.List;

public interface ParserContext {
    Intention intention();

    Collection<TableFieldInfo> fieldInfos(String tableName);

    TableFieldInfo getFieldInfo(String tableName, String fieldName);

    FieldParseInfo getFieldParseInfo(String tableName, String fieldName);

    String getDCTransferTableId(String tableName);

    IntentionStatus intentionStatus();

    List<AnalysisBehaviour> getAttachDimensionBehaviours(String tableName, String fieldName);

    List<AnalysisBehaviour> getAttachTimeUnitBehaviours(String tableName, String fieldName, TimeUnitType timeUnitType);

    void addAttachDimensionBehaviours(String tableName, String fieldName, List<AnalysisBehaviour> behaviours);

    void addAttachDimensionBehaviour(String tableName, String fieldName, List<AnalysisBehaviour> behaviours);

    void addAttachTimeUnitBehaviour(String tableName, String fieldName, TimeUnitType timeUnitType, AnalysisBehaviour behaviour);

    /**
     * In FineParserContext the copy shares field data and gets its own copy of the dimension list,
     * but starts with no time-unit records.
     */
    ParserContext copy();
}
