/*
 * Describes how a shared artifact is previewed: a mode string plus content and download URLs.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

/**
 * 分享产物预览信息 DTO。
 */
@Data
public class ArtifactSharePreviewDTO {

    private String mode;

    private String contentUrl;

    private String downloadUrl;
}
