/*
 * Lombok builder and data holder offering datasource entries and knowledge base entries as two
 * separate lists.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SkillResourceOptionsDTO {

    private List<DatasourceDTO> datasources;

    private List<KnowledgeBaseDTO> knowledgeBases;
}
