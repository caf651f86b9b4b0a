/*
 * Describes a dataset's preload state (creator, last update time, load and update outcome with
 * error text, description), together with its field preload configs and tags. Converts to and from
 * the stored subject entity. That entity holds neither list, so fromEntity receives both lists
 * separately and toEntity drops them.
 */
package com.solberix.plugin.conversation.bean.preload;

import com.solberix.plugin.conversation.entity.PreloadSubjectEntity;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PreloadSubjectBean {
    private String subjectId; // 数据集ID

    private String creatorId;

    private long lastUpdateTime;

    private boolean loaded;

    private boolean updateSuccess;

    private String errorMessage;

    @Nullable
    private List<PreloadFieldConfigBean> fieldsPreloadConfig = new ArrayList<>();

    private String subjectDesc;

    @Nullable
    private List<DataTagBean> tags = new ArrayList<>();

    /**
     * The lists are stored as given, so null arguments leave the fields null.
     */
    public static PreloadSubjectBean fromEntity(PreloadSubjectEntity entity,List<PreloadFieldConfigBean> fieldsPreloadConfig,List<DataTagBean> tags){
        return new PreloadSubjectBean(entity.getSubjectId(),entity.getCreatorId(),
                entity.getLastUpdateTime(),entity.getLoaded(),
                entity.getUpdateSuccess(),entity.getErrorMessage(),
                fieldsPreloadConfig,entity.getSubjectDesc(),tags);
    }

    /**
     * Field configs and tags are not part of the entity and must be saved separately.
     */
    public PreloadSubjectEntity toEntity(){
        return new PreloadSubjectEntity(this.getSubjectId(),this.getCreatorId(),
                this.getLastUpdateTime(),this.isLoaded(),
                this.isUpdateSuccess(),this.getErrorMessage(),
                this.getSubjectDesc());
    }
}
