/*
 * Holds an artifact's content with its content type and file name; Lombok generates the accessors.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

@Data
public class AgentArtifactContentDTO {

    private String content;

    private String contentType;

    private String fileName;
}
