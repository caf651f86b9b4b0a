/*
 * Declares registration of uploaded attachments, given by their ids, as datasources placed under a
 * parent node in a resource scope for the given user, returning DatasourceDTOs.
 */
package com.solberix.plugin.dora.agent.service.datacenter;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.service.dto.DatasourceDTO;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;

import java.util.List;

/**
 * Excel 文件上传服务接口
 */
public interface ExcelUploadService {

    List<DatasourceDTO> registerFromAttachments(List<String> attachmentIds,
                                                String parentId,
                                                DoraResourceScope scope,
                                                UserAuthority userAuthority);

}
