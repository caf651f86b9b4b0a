/*
 * Turns a datasource bean into an API bean. Type and status enums become their names. The subject
 * and folder fields are read only when the config is an analysis subject config, and the table
 * schema is attached only when the caller asks for it.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.DatasourceTableBean;
import com.solberix.plugin.dora.agent.bean.config.AnalysisSubjectConfig;
import lombok.Data;

import java.util.List;

/**
 * A datasource as the API shows it; the subject fields are set for analysis subject sources.
 */
@Data
public class DatasourceDTO {

    private String id;
    private String name;
    private String description;
    private String type;
    private String status;
    private Integer schemaFieldsCount;
    private String subjectId;
    private String subjectName;
    private String folderId;
    private String folderPath;
    private List<DatasourceTableBean> schema;

    /**
     * @param withSchema whether to copy the table schema too
     */
    public static DatasourceDTO fromBean(DatasourceBean bean, boolean withSchema) {
        if (bean == null) {
            return null;
        }
        DatasourceDTO dto = new DatasourceDTO();
        dto.setId(bean.getId());
        dto.setName(bean.getName());
        dto.setDescription(bean.getDescription());
        // name() gives the enum constant's name, for example the constant FOO becomes "FOO"; a
        // null enum stays null instead of throwing.
        dto.setType(bean.getType() == null ? null : bean.getType().name());
        dto.setStatus(bean.getStatus() == null ? null : bean.getStatus().name());
        dto.setSchemaFieldsCount(bean.getSchemaFieldsCount());
        // instanceof is false for a null config, so a missing config or any other config type
        // leaves subjectId, subjectName, folderId and folderPath null.
        if (bean.getConfig() instanceof AnalysisSubjectConfig) {
            AnalysisSubjectConfig config = (AnalysisSubjectConfig) bean.getConfig();
            dto.setSubjectId(config.getSubjectId());
            dto.setSubjectName(config.getSubjectName());
            dto.setFolderId(config.getFolderId());
            dto.setFolderPath(config.getFolderPath());
        }
        // When withSchema is false, schema stays null in the DTO.
        if (withSchema) {
            dto.setSchema(bean.getSchema());
        }
        return dto;
    }
}
