/*
 * Declares the management of preloaded data-center nodes and field configurations. It saves, lists
 * and removes nodes, counts preloaded metrics and dimensions per user, resolves node paths,
 * refreshes the schema and stops a listener.
 */
package com.solberix.plugin.conversation.dc;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.PreloadDCNodeDTO;
import com.solberix.provider.api.dc.structure.LocationInfo;

import java.util.List;

public interface DCPreloadService {

    void stopListener();

    void save(List<PreloadDCNodeDTO> preloadNodes);

    void saveFieldConfig(List<PreLoadFieldConfigDTO> fieldConfigs);

    List<PreLoadFieldConfigDTO> getFieldConfigs();

    List<PreloadDCNodeDTO> getPreloadNodes(UserAuthority userAuthority);

    void removePreloadNode(PreloadDCNodeDTO preloadDCNodeDTO);

    int getPreloadMetricCount(UserAuthority userAuthority);

    int getPreloadDimensionCount(UserAuthority userAuthority);

    /**
     * Counts entries of the given type in a list the caller supplies, unlike the two counters
     * above, which take a user authority.
     */
    int getItemCount(List<PreloadDCNodeDTO> preloadNodes, String type);

    LocationInfo[] getNodePath(String nodeType, String nodeId);

    void refreshSchema();
}
