package com.solberix.plugin.dora.controller.request.knowledge;

import lombok.Data;

import java.util.List;

/**
 * @description: KH api request command
 */
@Data
public class KnowledgeHubFileUploadRequest {
    /**
     * BI文件仓库中文件的attachmentId。
     */
    private List<String> attachmentIds;
}
