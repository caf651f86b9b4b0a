package com.solberix.plugin.dora.agent.service.datacenter;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.service.dto.DatasourceDTO;

import java.util.List;

/**
 * Excel 上传服务
 * 负责从 Excel 上传注册分析主题
 */
public interface ExcelUploadService {

    /**
     * 从附件注册分析主题
     *
     * @param attachmentIds 附件ID列表
     * @param parentId      父节点ID
     * @param user          用户认证
     * @return 已注册的 DatasourceDTO 列表
     */
    List<DatasourceDTO> registerFromAttachments(List<String> attachmentIds, String parentId, UserAuthority user);
}
