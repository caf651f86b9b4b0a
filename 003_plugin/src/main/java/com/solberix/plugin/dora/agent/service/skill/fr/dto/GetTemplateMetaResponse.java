/*
 * Lombok data payload whose single field lists the parameter names a template declares.
 */
package com.solberix.plugin.dora.agent.service.skill.fr.dto;

import lombok.Data;

import java.util.List;

/**
 * 模板元信息：模板声明的参数名。
 */
@Data
public class GetTemplateMetaResponse {
    private List<String> params;
}
