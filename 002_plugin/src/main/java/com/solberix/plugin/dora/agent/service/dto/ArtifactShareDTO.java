/*
 * Holds the id and URL of one artifact share.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

/**
 * 产物分享信息 DTO。
 */
@Data
public class ArtifactShareDTO {

    private String shareId;

    private String shareUrl;
}
