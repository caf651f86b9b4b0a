/*
 * Represents a subject's preload status, with its creator, last update time, load and update
 * results and any error message, plus the preload settings of its fields. fromEntity joins a
 * subject entity with field settings the caller has already converted, and toEntity maps back only
 * the subject columns.
 */
package com.solberix.plugin.conversation.bean.preload;

import com.solberix.plugin.conversation.entity.PreloadSubjectEntity;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PreloadSubjectBean {
    private String subjectId;
    private String creatorId;
    private long lastUpdateTime;
    private boolean loaded;
    private boolean updateSuccess;
    private String errorMessage;
    /**
     * Starts as an empty list, but fromEntity and the all-args constructor store whatever list
     * they are given, including null.
     */
    private @Nullable
    List<PreloadFieldConfigBean> fieldsPreloadConfig = new ArrayList<>();

    public static PreloadSubjectBean fromEntity(PreloadSubjectEntity subjectEntity, List<PreloadFieldConfigBean> fieldsPreloadConfig) {
        return new PreloadSubjectBean(
                subjectEntity.getSubjectId(),
                subjectEntity.getCreatorId(),
                subjectEntity.getLastUpdateTime(),
                subjectEntity.getLoaded(),
                subjectEntity.getUpdateSuccess(),
                subjectEntity.getErrorMessage(),
                fieldsPreloadConfig
        );
    }

    /**
     * The field settings list has no place in the subject entity and is left out.
     */
    public PreloadSubjectEntity toEntity() {
        return new PreloadSubjectEntity(
                getSubjectId(),
                getCreatorId(),
                getLastUpdateTime(),
                isLoaded(),
                isUpdateSuccess(),
                getErrorMessage()
        );
    }
}
