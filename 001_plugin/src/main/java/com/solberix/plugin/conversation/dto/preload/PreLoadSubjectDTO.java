/*
 * Carries a preloaded subject between layers and turns it into a PreloadSubjectBean. toBean copies
 * the id, creator, description and tags, plus the status fields held in the optional config. Each
 * field preload config is converted with this subject's id passed in.
 */
package com.solberix.plugin.conversation.dto.preload;

import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.dto.PreLoadSubjectConfigDTO;
import com.solberix.plugin.conversation.dto.datatag.DataTagDTO;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PreLoadSubjectDTO {
    private String subjectId;
    private String subjectName;
    private String creatorId;
    @Nullable
    private PreLoadSubjectConfigDTO config;
    private String subjectDesc;
    @Nullable
    private List<DataTagDTO> tags;


    public PreloadSubjectBean toBean() {
        //初始化基本信息
        PreloadSubjectBean bean = new PreloadSubjectBean();
        bean.setSubjectId(subjectId);
        bean.setCreatorId(creatorId);
        //初始化配置信息
        if (config != null) {
            // The status fields come only from config, so when config is null they keep whatever a
            // new PreloadSubjectBean starts with.
            bean.setLoaded(this.config.isLoaded());
            bean.setUpdateSuccess(this.config.isUpdateSuccess());
            bean.setLastUpdateTime(this.config.getLastUpdateTime());
            bean.setErrorMessage(this.config.getErrorMessage());

            if (this.config.getFieldsPreloadConfig() != null) {
                // A null field config list leaves the bean's list unset rather than empty.
                bean.setFieldsPreloadConfig(this.config.getFieldsPreloadConfig().stream().map(dto -> dto.toBean(subjectId)).collect(Collectors.toList()));
            }
        }
        bean.setSubjectDesc(subjectDesc);
        if (tags != null) {
            // Tags are set only when present, so a null tag list is not turned into an empty one.
            bean.setTags(this.tags.stream().map(DataTagDTO::toBean).collect(Collectors.toList()));
        }
        return bean;
    }
}
