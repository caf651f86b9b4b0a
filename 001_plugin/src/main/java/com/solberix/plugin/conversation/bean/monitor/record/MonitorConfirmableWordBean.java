/*
 * Carries one word for a query that is awaiting disambiguation confirmation or was recorded as
 * missing, and converts it to and from its persistence entity and into a session
 * DisambiguationBean. Lombok's @Data supplies the accessors, equals, hashCode and toString. Enum
 * fields are stored as their constant names and read back with valueOf, so fromEntity and toEntity
 * round-trip them and keep null as null.
 */
package com.solberix.plugin.conversation.bean.monitor.record;

import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.type.WordType;

import lombok.Data;
import org.jetbrains.annotations.NotNull;

/**
 * 消歧等待确认或者词缺失记录
 */
@Data
public class MonitorConfirmableWordBean {
    private String subjectId;
    private String queryId;
    private Long operateTime;
    private OperatorStatus operatorStatus;
    private String word;
    private WordType wordType;
    private boolean ignored;
    private String tableId;
    private String fieldName;
    private String confirmType;
    private String userId;
    private String modelId;

    /**
     * Copies each entity column onto a new bean. The entity's wordConfirmType becomes confirmType,
     * and the entity id is not kept because toEntity rebuilds it.
     */
    public static MonitorConfirmableWordBean fromEntity(MonitorConfirmableWordEntity entity) {
        MonitorConfirmableWordBean bean = new MonitorConfirmableWordBean();
        bean.setSubjectId(entity.getSubjectId());
        bean.setQueryId(entity.getQueryId());
        bean.setOperateTime(entity.getOperateTime());
        // A missing status stays null, as toEntity skips a null status. Any other stored text must
        // be the name of an OperatorStatus constant, because valueOf throws on an unknown name.
        if (entity.getOperatorStatus() != null) {
            bean.setOperatorStatus(OperatorStatus.valueOf(entity.getOperatorStatus()));
        }
        bean.setWord(entity.getWord());
        // Word type follows the same rule as operator status: null stays null, and any other text
        // must name a WordType constant.
        if (entity.getWordType() != null) {
            bean.setWordType(WordType.valueOf(entity.getWordType()));
        }
        bean.setIgnored(entity.isIgnored());
        bean.setTableId(entity.getTableId());
        bean.setFieldName(entity.getFieldName());
        bean.setConfirmType(entity.getWordConfirmType());
        bean.setUserId(entity.getUserId());
        bean.setModelId(entity.getModelId());
        return bean;
    }


    public MonitorConfirmableWordEntity toEntity() {
        MonitorConfirmableWordEntity monitorConfirmableWordEntity = new MonitorConfirmableWordEntity();
        // The id joins the query id and the word, so one query holds one row per word. For queryId
        // "q7" and word "sales" the id is "q7_sales", and a null part becomes the text "null".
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
        monitorConfirmableWordEntity.setUserId(userId);
        monitorConfirmableWordEntity.setModelId(modelId);
        return monitorConfirmableWordEntity;
    }

    /**
     * Copies only the fields a session disambiguation needs, leaving out queryId, operateTime,
     * operatorStatus and confirmType.
     */
    @NotNull
    public DisambiguationBean toDisambiguationBean() {
        DisambiguationBean disambiguationBean = new DisambiguationBean();
        disambiguationBean.setUserId(userId);
        disambiguationBean.setWord(word);
        disambiguationBean.setWordType(wordType);
        disambiguationBean.setIgnored(ignored);
        disambiguationBean.setTableId(tableId);
        disambiguationBean.setFieldName(fieldName);
        disambiguationBean.setSubjectId(subjectId);
        disambiguationBean.setModelId(modelId);
        return disambiguationBean;
    }
}
