/*
 * Carries one word a user was asked to confirm within a query, and converts it between this
 * in-memory form and MonitorConfirmableWordEntity. Enum fields are stored in the entity as
 * constant names and rebuilt with valueOf when read back. toDisambiguationBean passes the word's
 * identity (user, subject, model, table, field, transfer name, dimension) on to a
 * DisambiguationBean. It leaves out the query, time, status and confirm type.
 */
package com.solberix.plugin.ai.base.monitor.record;

import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.type.WordType;

import lombok.Data;
import org.jetbrains.annotations.NotNull;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all fourteen fields, so
 * two beans are equal only when every field matches.
 */
@Data
public class MonitorConfirmableWordBean {
    private String subjectId;
    private String queryId;

    /**
     * A boxed Long, so an unset time stays null rather than 0; it is copied unchanged in both
     * directions.
     */
    private Long operateTime;

    private OperatorStatus operatorStatus;

    private String word;
    private WordType wordType;

    /**
     * A primitive boolean, so it defaults to false and never carries null into the entity or
     * DisambiguationBean.
     */
    private boolean ignored;

    private String tableId;
    private String fieldName;

    private String transferName;

    private String confirmType;

    private String userId;
    private String modelId;

    private String dimensionEnum;

    /**
     * Copies each column in turn. Status and word type are rebuilt with valueOf, which throws
     * IllegalArgumentException if the stored text names no constant. A null column leaves the
     * field null.
     */
    public static MonitorConfirmableWordBean fromEntity(MonitorConfirmableWordEntity entity) {
        MonitorConfirmableWordBean bean = new MonitorConfirmableWordBean();
        bean.setSubjectId(entity.getSubjectId());
        bean.setQueryId(entity.getQueryId());

        bean.setOperateTime(entity.getOperateTime());

        if (entity.getOperatorStatus() != null) {
            bean.setOperatorStatus(OperatorStatus.valueOf(entity.getOperatorStatus()));
        }

        bean.setWord(entity.getWord());
        if (entity.getWordType() != null) {
            bean.setWordType(WordType.valueOf(entity.getWordType()));
        }

        bean.setIgnored(entity.isIgnored());

        bean.setTableId(entity.getTableId());
        bean.setFieldName(entity.getFieldName());

        bean.setTransferName(entity.getTransferName());

        // The entity names this column wordConfirmType; toEntity writes it back under that same
        // name.
        bean.setConfirmType(entity.getWordConfirmType());

        bean.setUserId(entity.getUserId());
        bean.setModelId(entity.getModelId());

        bean.setDimensionEnum(entity.getDimensionEnum());

        return bean;
    }

    public MonitorConfirmableWordEntity toEntity() {
        MonitorConfirmableWordEntity monitorConfirmableWordEntity = new MonitorConfirmableWordEntity();
        // The id joins query and word, e.g. query q1 and word sales give q1_sales, so the same
        // word in the same query always yields the same id; a null part is written as the text
        // null.
        monitorConfirmableWordEntity.setId(queryId + "_" + this.word);
        monitorConfirmableWordEntity.setSubjectId(this.subjectId);
        monitorConfirmableWordEntity.setQueryId(this.queryId);
        monitorConfirmableWordEntity.setOperateTime(this.operateTime);
        if (this.operatorStatus != null) {
            monitorConfirmableWordEntity.setOperatorStatus(this.operatorStatus.name());
        }
        monitorConfirmableWordEntity.setWord(this.word);
        if (this.wordType != null) {
            monitorConfirmableWordEntity.setWordType(this.wordType.name());
        }
        monitorConfirmableWordEntity.setIgnored(this.ignored);
        monitorConfirmableWordEntity.setTableId(this.tableId);
        monitorConfirmableWordEntity.setFieldName(this.fieldName);
        monitorConfirmableWordEntity.setTransferName(this.transferName);
        monitorConfirmableWordEntity.setWordConfirmType(this.confirmType);
        monitorConfirmableWordEntity.setUserId(this.userId);
        monitorConfirmableWordEntity.setDimensionEnum(this.dimensionEnum);
        monitorConfirmableWordEntity.setModelId(this.modelId);
        return monitorConfirmableWordEntity;
    }

    /**
     * Builds the session-side view from identity fields only; queryId, operateTime, operatorStatus
     * and confirmType are not carried over.
     */
    public @NotNull DisambiguationBean toDisambiguationBean() {
        DisambiguationBean disambiguationBean = new DisambiguationBean();
        disambiguationBean.setUserId(this.userId);
        disambiguationBean.setWord(this.word);
        disambiguationBean.setWordType(this.wordType);
        disambiguationBean.setIgnored(this.ignored);
        disambiguationBean.setTableId(this.tableId);
        disambiguationBean.setFieldName(this.fieldName);
        disambiguationBean.setSubjectId(this.subjectId);
        disambiguationBean.setModelId(this.modelId);
        disambiguationBean.setTransferName(this.transferName);
        disambiguationBean.setDimensionEnum(this.dimensionEnum);
        return disambiguationBean;
    }
}
