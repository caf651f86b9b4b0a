/*
 * Context shared by intention parsers. It gives the locale, the current intention and its status,
 * and field info looked up by table and field name or by field id. Parsers can also attach
 * dimension and time-unit behaviours to a field and read them back later. copy returns another
 * ParserContext.
 */
package com.solberix.plugin.ai.base.mapper;

import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.base.TimeUnitType;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public interface ParserContext {
    Locale getLocale();

    Intention intention();

    Collection<TableFieldInfo> fieldInfos(String tableName);

    TableFieldInfo getFieldInfo(String tableName, String fieldName);

    /**
     * Looks a field up by its id alone, with no table name, unlike the two-argument overload.
     */
    TableFieldInfo getFieldInfo(String fieldId);

    FieldParseInfo getFieldParseInfo(String tableName, String fieldName);

    String getDCTransferTableId(String tableName);

    IntentionStatus intentionStatus();

    List<AnalysisBehaviour> getAttachDimensionBehaviours(String tableName, String fieldName);

    List<AnalysisBehaviour> getAttachTimeUnitBehaviours(String tableName, String fieldName, TimeUnitType timeUnitType);

    void addAttachDimensionBehaviours(String tableName, String fieldName, List<AnalysisBehaviour> behaviours);

    void addAttachDimensionBehaviour(String tableName, String fieldName, List<AnalysisBehaviour> behaviours);

    /**
     * Time-unit behaviours are keyed by table, field and time unit type;
     * getAttachTimeUnitBehaviours reads them back with the same three keys.
     */
    void addAttachTimeUnitBehaviour(String tableName, String fieldName, TimeUnitType timeUnitType, AnalysisBehaviour behaviour);

    boolean isDcIntention();

    ParserContext copy();
}
