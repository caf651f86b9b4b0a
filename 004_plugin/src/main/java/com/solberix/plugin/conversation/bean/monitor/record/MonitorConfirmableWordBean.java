package com.solberix.plugin.conversation.bean.monitor.record;

import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.type.WordType;
import lombok.Data;

/**
 * Description: the record bean for {@link MonitorConfirmableWordEntity}.
 * It helps to shuttle data between this bean and the entity.
 */
@Data
public class MonitorConfirmableWordBean {
    /**
     * the subject id.
     */
    private String subjectId;

    /**
     * the query id.
     */
    private String queryId;

    /**
     * the operate time of this query.
     */
    private Long operateTime;

    /**
     * the operator status of current search.
     */
    private OperatorStatus operatorStatus;

    /**
     * the word.
     */
    private String word;

    /**
     * the word type.
     */
    private WordType wordType;

    /**
     * whether the word is ignored.
     */
    private boolean ignored;

    /**
     * the table id.
     */
    private String tableId;

    /**
     * the field name.
     */
    private String fieldName;

    /**
     * the confirm type.
     */
    private String confirmType;

    /**
     * generate a {@code MonitorConfirmableWordBean} instance from a entity.
     * @param entity the entity.
     * @return the generated bean.
     */
    public static MonitorConfirmableWordBean fromEntity(MonitorConfirmableWordEntity entity) {
        MonitorConfirmableWordBean bean = new MonitorConfirmableWordBean();
        bean.setSubjectId(entity.getSubjectId());
        bean.setQueryId(entity.getQueryId());
        bean.setOperateTime(entity.getOperateTime());
        // A missing status stays null, matching toEntity, which skips a null status.
        // Any other stored text must be an OperatorStatus constant name, because valueOf throws on unknown text.
        if (entity.getOperatorStatus() != null) {
            bean.setOperatorStatus(OperatorStatus.valueOf(entity.getOperatorStatus()));
        }
        bean.setWord(entity.getWord());
        if (entity.getWordType() != null) {
            // A missing word type stays null. Enums are stored by name, so renaming a constant
            // breaks reading older rows.
            bean.setWordType(WordType.valueOf(entity.getWordType()));
        }
        bean.setIgnored(entity.isIgnored());
        bean.setTableId(entity.getTableId());
        bean.setFieldName(entity.getFieldName());
        // The entity keeps this value under the name wordConfirmType.
        bean.setConfirmType(entity.getWordConfirmType());
        return bean;
    }

    /**
     * to entity
     * @return the {@code MonitorConfirmableWordEntity} object.
     */
    public MonitorConfirmableWordEntity toEntity() {
        MonitorConfirmableWordEntity monitorConfirmableWordEntity = new MonitorConfirmableWordEntity();
        // The id is the query id and the word joined by an underscore. For example, query "q1" and
        // word "sales" give "q1_sales", so the same word in one query always maps to the same id.
        // A null part is written as "null".
        monitorConfirmableWordEntity.setId(queryId + "_" + word);
        monitorConfirmableWordEntity.setSubjectId(subjectId);
        monitorConfirmableWordEntity.setQueryId(queryId);
        monitorConfirmableWordEntity.setOperateTime(operateTime);
        if (operatorStatus != null) {
            monitorConfirmableWordEntity.setOperatorStatus(operatorStatus.name());
        }
        monitorConfirmableWordEntity.setWord(word);
        if (wordType != null) {
            monitorConfirmableWordEntity.setWordType(wordType.name());
        }
        monitorConfirmableWordEntity.setIgnored(ignored);
        monitorConfirmableWordEntity.setTableId(tableId);
        monitorConfirmableWordEntity.setFieldName(fieldName);
        monitorConfirmableWordEntity.setWordConfirmType(confirmType);
        return monitorConfirmableWordEntity;
    }
}
