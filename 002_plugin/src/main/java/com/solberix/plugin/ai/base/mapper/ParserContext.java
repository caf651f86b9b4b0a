package com.solberix.plugin.ai.base.mapper;

import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.base.TimeUnitType;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.dto.preload.IndexAttributeDTO;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * @description: 解析上下文
 */

public interface ParserContext {

    Locale getLocale();
    /**
     * 获取Intention
     * @return
     */
    Intention intention();

    /**
     * 根据 tableName,获取 FieldInfo 列表
     * @param tableName
     * @return
     */
    Collection<TableFieldInfo> fieldInfos(String tableName);

    /**
     * 获取字段
     * @param tableName
     * @param fieldName
     * @return
     */
    TableFieldInfo getFieldInfo(String tableName, String fieldName);

    TableFieldInfo getFieldInfo(String fieldId);

    FieldParseInfo getFieldParseInfo(String tableName, String fieldName);

    /**
     * The default is null, so callers must handle a missing runtime index attribute unless an
     * implementation overrides this.
     */
    default IndexAttributeDTO getRuntimeIndexAttribute(String tableName, String fieldName){
        return null;
    }

    /**
     * This delegates to the deprecated getDCTransferTableId, so both return the same id unless an
     * implementation overrides this one. Per that method's doc, a name of a non-DC table gives
     * null.
     */
    default String getTransferModelId(String tableName){
        return getDCTransferTableId(tableName);
    }

    /**
     * 获取FineChat接入的DC表对应的tableId
     * 如果传入的表名是DC表的表名,则返回DC表在FineChat中对应表的DC表id,[已废弃, 和getTransferModelId等同]
     * 如果传入的表名不是DC表的表名,则返回null
     * @param tableName 表名
     * @return
     */
    @Deprecated
    String getDCTransferTableId(String tableName);

    /**
     * 获取意图状态
     * @return
     */
    IntentionStatus intentionStatus();

    /**
     * 获取指定表字段的维度分析信息(没有时返回null)
     *
     * @param tableName 表名
     * @param fieldName 字段名
     * @return
     */
    List<AnalysisBehaviour> getAttachDimensionBehaviours(String tableName, String fieldName);

    /**
     * 获取指定表字段的时间粒度信息(没有时返回null)
     *
     * @param tableName 表名
     * @param fieldName 字段名
     * @param timeUnitType 时间粒度
     * @return
     */
    List<AnalysisBehaviour> getAttachTimeUnitBehaviours(String tableName, String fieldName, TimeUnitType timeUnitType);

    void addAttachDimensionBehaviours(String tableName, String fieldName, List<AnalysisBehaviour> behaviours);

    void addAttachDimensionBehaviour(String tableName, String fieldName, List<AnalysisBehaviour> behaviours);

    /**
     * This adds a single behaviour keyed by table name, field name and time unit, the same keys
     * getAttachTimeUnitBehaviours reads.
     */
    void addAttachTimeUnitBehaviour(String tableName, String fieldName, TimeUnitType timeUnitType, AnalysisBehaviour behaviour);

    /**
     * 获取ParserContext的副本,IntentionStatus,NeedPrompt需要单独拷贝
     * @return
     */
    ParserContext copy();

    /**
     * Whether the intention is on the data center's subject.
     */
    boolean isDcIntention();
}
