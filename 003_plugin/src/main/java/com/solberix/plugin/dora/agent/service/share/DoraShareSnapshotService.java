package com.solberix.plugin.dora.agent.service.share;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.service.dto.ReportShareSnapshotDetailDTO;
import com.solberix.plugin.dora.agent.service.dto.ShareSnapshotDTO;
import com.solberix.plugin.dora.agent.service.dto.ShareSnapshotDetailDTO;

import java.util.List;
import java.util.Set;

/**
 * Share snapshots are created either from a list of query items or from the report of one query.
 * Each kind has its own detail lookup by shareId. The whitelist is a set of strings looked up per
 * shareId.
 */
public interface DoraShareSnapshotService {

    ShareSnapshotDTO createShareSnapshot(String agentId, String sessionId, List<ShareSnapshotItem> items, UserAuthority authority);

    ShareSnapshotDetailDTO getShareSnapshotDetail(String shareId);

    ShareSnapshotDTO createReportShareSnapshot(String agentId, String sessionId, String queryId, UserAuthority authority);

    ReportShareSnapshotDetailDTO getReportShareSnapshotDetail(String shareId);

    Set<String> getShareArtifactWhitelist(String shareId);
}
