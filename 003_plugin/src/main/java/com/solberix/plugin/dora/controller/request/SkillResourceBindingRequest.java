/*
 * Names the data sources and knowledge spaces to bind to a skill, by ID.
 */
package com.solberix.plugin.dora.controller.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, a builder and both constructors, so callers may build it or let JSON
 * fill it.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SkillResourceBindingRequest {

    private List<String> datasourceIds;

    private List<String> knowledgeSpaceIds;
}
