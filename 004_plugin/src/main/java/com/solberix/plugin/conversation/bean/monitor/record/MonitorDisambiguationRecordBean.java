/*
 * Converts a disambiguation record between this bean, which holds operator status and word type as
 * enums, and MonitorDisambiguationRecordEntity, which stores them as constant names. toEntity
 * derives the record id from the query id and word. fromEntity parses the names back with valueOf,
 * so the two stay inverse as long as stored names match current constants.
 */
package com.solberix.plugin.conversation.bean.monitor.record;

import com.solberix.plugin.conversation.entity.monitor.MonitorDisambiguationRecordEntity;
import com.solberix.plugin.conversation.type.WordType;
import com.fr.stable.db.entity.BaseEntity;
import lombok.Data;

/**
 * Description:the SolbeRix-Bean version of {@link MonitorDisambiguationRecordEntity}.
 */
@Data
public class MonitorDisambiguationRecordBean implements MonitorIssueRecordBean {
    private String subjectId;
    private String queryId;
    private OperatorStatus operatorStatus;
    private String word;
    private WordType wordType;
    private boolean ignored;
    private String tableId;
    private String fieldName;

    @Override
    public BaseEntity toEntity() {
        MonitorDisambiguationRecordEntity disambiguationRecordEntity = new MonitorDisambiguationRecordEntity();
        // The id is queryId + "_" + word, e.g. query q1 and word sales give q1_sales, so one word
        // in one query always maps to the same id; a null part becomes the text null.
        disambiguationRecordEntity.setId(queryId + "_" + word);
        disambiguationRecordEntity.setQueryId(queryId);
        disambiguationRecordEntity.setSubjectId(subjectId);
        // Unlike wordType, the status has no null check here, so the bean needs an operator status
        // before conversion.
        disambiguationRecordEntity.setOperatorStatus(operatorStatus.name());
        disambiguationRecordEntity.setWord(word);
        if (wordType != null) {
            disambiguationRecordEntity.setWordType(wordType.name());
        }
        disambiguationRecordEntity.setIgnored(ignored);
        disambiguationRecordEntity.setTableId(tableId);
        disambiguationRecordEntity.setFieldName(fieldName);
        return disambiguationRecordEntity;
    }

    @Override
    public MonitorRecordBean fromEntity(BaseEntity entity) {
        // The argument must be a MonitorDisambiguationRecordEntity or the cast throws
        // ClassCastException; nothing is read from this instance and a fresh bean is returned.
        MonitorDisambiguationRecordEntity disambiguationRecordEntity = (MonitorDisambiguationRecordEntity) entity;
        MonitorDisambiguationRecordBean bean = new MonitorDisambiguationRecordBean();
        bean.setSubjectId(disambiguationRecordEntity.getSubjectId());
        bean.setQueryId(disambiguationRecordEntity.getQueryId());
        // valueOf throws on a null or unknown status name, while a null word type is left null
        // below.
        bean.setOperatorStatus(OperatorStatus.valueOf(disambiguationRecordEntity.getOperatorStatus()));
        bean.setWord(disambiguationRecordEntity.getWord());
        if (disambiguationRecordEntity.getWordType() != null) {
            bean.setWordType(WordType.valueOf(disambiguationRecordEntity.getWordType()));
        }
        bean.setIgnored(disambiguationRecordEntity.isIgnored());
        bean.setTableId(disambiguationRecordEntity.getTableId());
        bean.setFieldName(disambiguationRecordEntity.getFieldName());
        return bean;
    }
}
