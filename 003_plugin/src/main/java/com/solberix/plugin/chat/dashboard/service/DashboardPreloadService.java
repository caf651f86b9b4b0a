/*
 * Declares management of preloaded dashboard nodes: reading them all, replacing the whole set at
 * once, counting preload resources for given entry ids, and building the entry tree for a request.
 */
package com.solberix.plugin.chat.dashboard.service;

import com.solberix.plugin.chat.dashboard.dto.preload.PreloadDashboardNodeDTO;
import com.fr.decision.webservice.bean.entry.EntryBean;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface DashboardPreloadService {
    List<PreloadDashboardNodeDTO> getAllPreloadDashboardNodes();

    void replaceAllPreloadDashboardNode(List<PreloadDashboardNodeDTO> preloadDashboardNodeDTOList);

    int getPreloadResourceCount(List<String> entryIds);

    List<EntryBean> getPreloadEntryTree(HttpServletRequest request);
}
