package com.solberix.plugin.dora.controller.request.datacenter;

import java.util.List;

import lombok.Data;

/**
 * Excel上传请求
 */
@Data
public class ExcelUploadRequest {
    
    /**
     * 附件ID列表
     */
    private List<String> attachmentIds;
    
    /**
     * 目标父节点ID
     */
    private String parentId;
    /**
     * A DoraResourceScope name; blank means the default scope.
     */
    private String scope;
}
