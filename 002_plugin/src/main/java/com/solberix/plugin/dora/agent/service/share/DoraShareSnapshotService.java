/*
 * Declares session snapshot sharing. A snapshot can be built from selected items, from a whole
 * session or from one report query, and its visibility and replay flag can be changed later. The
 * visitor read methods take both a ShareVisitor and a UserAuthority. The report detail, artifact
 * whitelist and uploaded-path check take only a share id.
 */
package com.solberix.plugin.dora.agent.service.share;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.service.dto.AgentChatResourcesDTO;
import com.solberix.plugin.dora.agent.service.dto.ReportShareSnapshotDetailDTO;
import com.solberix.plugin.dora.agent.service.dto.ShareSnapshotDTO;
import com.solberix.plugin.dora.agent.service.dto.ShareSnapshotDetailDTO;
import com.solberix.plugin.dora.agent.service.dto.UploadFileListDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.DataCenterNodeDTO;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 会话分享服务。
 * 处理快照分享，不处理单个产物分享。
 */
public interface DoraShareSnapshotService {

    /**
     * Shares only the listed items of the session. replayEnabled is set here and can be changed
     * later through updateShareSnapshotConfig.
     */
    ShareSnapshotDTO createShareSnapshot(String agentId,
                                 String sessionId,
                                 List<ShareSnapshotItem> shareItems,
                                 String visibility,
                                 boolean replayEnabled,
                                 UserAuthority userAuthority);

    /**
     * Same kind of result as createShareSnapshot but without an item list. Thinking content is
     * included only when includeThinking is set.
     */
    ShareSnapshotDTO createAllShareSnapshot(String agentId
            ,String sessionId,boolean includeThinking,String visibility,boolean replayEnabled,UserAuthority userAuthority);

    /**
     * Unlike artifact shares, snapshot config also carries a replay flag besides visibility.
     */
    ShareSnapshotDTO updateShareSnapshotConfig(String shareId,
                                       String visibility,
                                       boolean replayEnabled,
                                       UserAuthority userAuthority);

    /**
     * Takes the visitor and the user authority together, unlike the artifact and library-file
     * detail reads, which take only a visitor.
     */
    ShareSnapshotDetailDTO getShareSnapshotDetail(String shareId,
                                          ShareVisitor visitor,
                                          UserAuthority userAuthority);

    /**
     * Locale is the only locale-aware parameter in this interface.
     */
    UploadFileListDTO getShareUploadedFileList(String shareId,
                                               ShareVisitor visitor,
                                               UserAuthority userAuthority,
                                               Locale locale);

    List<DataCenterNodeDTO> getShareDatasourceDetails(String shareId,
                                                      ShareVisitor visitor,
                                                      UserAuthority userAuthority);

    /**
     * Returns the same AgentChatResourcesDTO type that DoraSessionService.getSessionResources
     * returns, but it is reached through a share id.
     */
    AgentChatResourcesDTO getShareSessionResources(String shareId,
                                                   ShareVisitor visitor,
                                                   UserAuthority userAuthority);

    /**
     * Report snapshots are keyed by session and queryId. No item list is passed.
     */
    ShareSnapshotDTO createReportShareSnapshot(String agentId,
                                       String sessionId,
                                       String queryId,
                                       UserAuthority userAuthority);

    /**
     * Takes only a share id, with no visitor or authority, unlike the other detail reads here.
     */
    ReportShareSnapshotDetailDTO getReportShareSnapshotDetail(String shareId);

    /**
     * The result is a Set of strings, so its entries are unique.
     */
    Set<String> getShareArtifactWhitelist(String shareId);

    /**
     * Answers yes or no for one file path within one share, without returning the whole list.
     */
    boolean isShareUploadedFilePath(String shareId, String filePath);
}
