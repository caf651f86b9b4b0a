package com.solberix.plugin.dora.controller.request.datacenter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 移动节点请求对象
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MoveNodeRequest {
    
    /**
     * 待移动节点的ID
     */
    private String id;
    
    /**
     * 目标父节点的ID
     */
    private String newParentId;
}
