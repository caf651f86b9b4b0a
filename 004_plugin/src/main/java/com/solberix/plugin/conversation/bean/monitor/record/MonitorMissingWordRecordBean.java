/*
 * Holds a word together with its subject id, the candidate potential fields and the query record
 * it belongs to; Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.solberix.plugin.conversation.bean.monitor.record;

import com.solberix.plugin.conversation.model.intent.PotentialField;
import com.fr.stable.db.entity.BaseEntity;

import java.util.List;

import lombok.Data;

@Data
public class MonitorMissingWordRecordBean implements MonitorRecordBean {
    private String word;
    private String subjectId;
    private List<PotentialField> potentialFields;
    private MonitorQueryRecordBean queryRecord;

    @Override
    public BaseEntity toEntity() {
        return null;
    }

    @Override
    public MonitorRecordBean fromEntity(BaseEntity entity) {
        return null;
    }
}
