/*
 * Carries a downloadable file's name, content type and raw bytes, built through Lombok's builder
 * or its constructors.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A knowledge hub file to download.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KnowledgeHubFileDownloadDTO {

    private String fileName;
    private String contentType;
    private byte[] bytes;
}
