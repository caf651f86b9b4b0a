/*
 * Carries the datasources offered as options; Lombok generates accessors, both constructors and a
 * builder.
 */
package com.solberix.plugin.dora.agent.service.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SkillResourceOptionsDTO {
    private List<DatasourceDTO> datasources;
}
