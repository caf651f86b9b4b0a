package com.solberix.plugin.dora.controller.request.datacenter;

import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;

import lombok.Data;

/**
 * 保存 BI 目录字段配置请求。
 */
@Data
public class SaveBiCatalogFieldConfigRequest {

    /** 目录节点 ID。 */
    private String nodeId;

    /** 字段配置数据。 */
    private PreLoadFieldConfigDTO fieldConfig;
}
