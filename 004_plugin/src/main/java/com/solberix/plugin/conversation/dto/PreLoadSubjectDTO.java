/*
 * Carries one preloaded subject's id, name, creator and optional preload state, and turns it into
 * a PreloadSubjectBean through toBean.
 */
package com.solberix.plugin.conversation.dto;

import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;

import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

/**
 * 预加载主题配置DTO
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class PreLoadSubjectDTO  {
    /**
     * 主题id
     */
    private String subjectId;
    /**
     * 主题名称
     */
    private String subjectName;
    /**
     * 主题创建者
     */
    private String creatorId;
    /**
     * 预加载配置
     */
    @Nullable
    private PreLoadSubjectConfigDTO config;

    /**
     * The bean gets subjectId and creatorId first; the status fields and field configs are copied
     * only when config is non-null, and otherwise this method leaves them unset.
     */
    public PreloadSubjectBean toBean() {
        PreloadSubjectBean bean = new PreloadSubjectBean();
        bean.setSubjectId(subjectId);
        bean.setCreatorId(creatorId);
        if (config != null) {
            bean.setLoaded(config.isLoaded());
            bean.setUpdateSuccess(config.isUpdateSuccess());
            bean.setLastUpdateTime(config.getLastUpdateTime());
            bean.setErrorMessage(config.getErrorMessage());
            if (config.getFieldsPreloadConfig() != null) {
                // Each field config is converted with this subject's id, so every resulting field
                // bean refers to subjectId; a null field list skips the conversion entirely.
                bean.setFieldsPreloadConfig(config.getFieldsPreloadConfig().stream()
                        .map(dto -> dto.toBean(subjectId))
                        .collect(Collectors.toList()));
            }
        }
        return bean;
    }

}
