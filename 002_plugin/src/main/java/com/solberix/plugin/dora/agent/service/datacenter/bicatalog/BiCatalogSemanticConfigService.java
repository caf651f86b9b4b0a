package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.BiCatalogSemanticConfigDTO;

import java.util.List;

/**
 * Reads and saves table aliases and field configs for a catalog node. Every call is scoped by the
 * user's authority.
 */
public interface BiCatalogSemanticConfigService {
    BiCatalogSemanticConfigDTO getConfig(String nodeId, UserAuthority userAuthority);

    void saveConfig(String nodeId, List<TableAliasesDTO> tableAliasesDTOs, UserAuthority userAuthority);

    void saveFieldConfig(String nodeId, PreLoadFieldConfigDTO fieldConfig, UserAuthority userAuthority);
}
