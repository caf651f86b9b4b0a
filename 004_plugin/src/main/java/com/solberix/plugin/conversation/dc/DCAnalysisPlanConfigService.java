/*
 * Declares the operations on analysis plan configurations: saving, fetching, listing, copying and
 * deleting them, and previewing them for a user. It also resolves the fields, parameters, folders
 * and field descriptions tied to a main field or metric, and switches a configuration's main
 * field.
 */
package com.solberix.plugin.conversation.dc;

import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.dto.ConversationParamDTO;
import com.solberix.plugin.conversation.dto.common.FieldDescriptionDTO;
import com.solberix.plugin.conversation.dto.config.AnalysisPlanConfigDTO;
import com.solberix.plugin.conversation.dto.config.AnalysisPlanConfigPreviewDTO;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface DCAnalysisPlanConfigService {
    void saveAnalysisPlanConfig(AnalysisPlanConfigDTO configDTO);

    AnalysisPlanConfigDTO getAnalysisPlanConfig(String configId, UserAuthority userAuthority);

    List<AnalysisPlanConfigDTO> getAllAnalysisPlanConfig();

    void deleteAnalysisPlanConfig(String id);

    AnalysisPlanConfigDTO copyAnalysisPlanConfig(String id);

    List<AnalysisPlanConfigPreviewDTO> getAllAnalysisPlanConfigPreview(UserAuthority userAuthority);

    List<TableFieldInfo> getRelatedFields(String fieldId, UserAuthority userAuthority);

    List<ConversationParamDTO> getAuthorizedParams(UserAuthority userAuthority, String mainFieldId);

    SimpleFolderBean getFirstRelatedFolderBean(String metricId, UserAuthority userAuthority);

    /**
     * The folder ID is marked nullable, so implementations must accept a call without one;
     * getFirstRelatedFolderBean takes no folder ID at all.
     */
    SimpleFolderBean getRelatedFolderBean(String metricId, UserAuthority userAuthority, @Nullable String folderId);

    AnalysisPlanConfigDTO switchMainField(String fieldId, AnalysisPlanConfigDTO analysisPlanConfigDTO);

    List<FieldDescriptionDTO> getFieldDescriptions(List<String> fieldIds, UserAuthority userAuthority);
}
