package com.solberix.plugin.dora.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A datasource as the agent skill prompt names it: what it is and which reader skill opens it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DatasourceRef {

    private String id;
    private String name;
    private String nodeType;
    private String label;
    private String overview;
    private String readerSkill;
}
