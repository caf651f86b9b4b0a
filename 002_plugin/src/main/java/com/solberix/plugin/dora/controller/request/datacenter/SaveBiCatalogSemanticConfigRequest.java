/*
 * Request body holding a BI catalog node id and the table aliases list to save for it.
 */
package com.solberix.plugin.dora.controller.request.datacenter;

import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import lombok.Data;

import java.util.List;

/**
 * 保存 BI 业务包级语义配置请求。
 */
@Data
public class SaveBiCatalogSemanticConfigRequest {
    private String nodeId;
    private List<TableAliasesDTO> tableAliasesList;
}
