/*
 * Groups a word and its subject with a list of PotentialField candidates and the
 * MonitorQueryRecordBean of the query it came from, typed as a MonitorRecordBean with
 * Lombok-generated accessors, equals and toString.
 */
package com.solberix.plugin.ai.base.monitor.record;

import com.solberix.plugin.conversation.model.intent.PotentialField;
import com.fr.stable.db.entity.BaseEntity;
import lombok.Data;

import java.util.List;

@Data
public class MonitorMissingWordRecordBean implements MonitorRecordBean {
    private String word;
    private String subjectId;
    private List<PotentialField> potentialFields;
    private MonitorQueryRecordBean queryRecord;

    @Override
    public BaseEntity toEntity(){
        return null;
    }

    @Override
    public MonitorRecordBean fromEntity(BaseEntity entity){
        return null;
    }
}
