/*
 * Declares the operations of a resource library: creating and querying files, listing recent
 * files, renaming and removing them, and reading text previews. It also streams previews,
 * thumbnails and downloads into an HttpServletResponse, and serves file chats with their sessions,
 * agent id, runtime parameters and working copies. Exactly four methods, getPersistedFile,
 * getPersistedTextPreview, streamPersistedPreview and streamPersistedDownload, take no
 * UserAuthority; every other method takes the caller's authority as its last argument.
 */
package com.solberix.plugin.dora.agent.service.library;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryChatSessionPageDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryCreateFileDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryCreateFileResultDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryFileContentDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryFileDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryFilePageDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryReadableFileDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibrarySidebarSessionPageDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryWorkingCopySaveDTO;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface ResourceLibraryService {

    ResourceLibraryCreateFileResultDTO createFile(ResourceLibraryCreateFileDTO command, UserAuthority userAuthority);

    /**
     * page and size are boxed Integers, so null is a possible argument; this contract does not say
     * how null is treated.
     */
    ResourceLibraryFilePageDTO queryFiles(String keyword, String type, Integer page, Integer size, UserAuthority userAuthority);

    List<ResourceLibraryFileDTO> listRecentFiles(Integer limit, UserAuthority userAuthority);

    ResourceLibraryChatSessionPageDTO listFileChatSessions(String fileId, UserAuthority userAuthority);

    ResourceLibrarySidebarSessionPageDTO listLibrarySessions(String agentId, UserAuthority userAuthority);

    /**
     * Chooses the agent id used for a file chat from the requested id and the chat's
     * parameters.
     */
    String resolveFileChatDoraAgentId(String requestedAgentId, Map<String, Object> parameters, UserAuthority userAuthority);

    /**
     * Takes the same requested agent id, parameters and authority as resolveFileChatDoraAgentId,
     * plus a session id, and returns a map of runtime parameters for the file chat.
     */
    Map<String, Object> buildFileChatRuntimeParameters(String requestedAgentId, String sessionId,
                                                       Map<String, Object> parameters,
                                                       UserAuthority userAuthority);

    ResourceLibraryFileDTO getFile(String fileId, UserAuthority userAuthority);

    /**
     * Unlike getFile, this takes only the file id and no UserAuthority.
     */
    ResourceLibraryFileDTO getPersistedFile(String fileId);

    /**
     * Reports its outcome as a boolean instead of returning the renamed file.
     */
    boolean renameFile(String fileId, String name, UserAuthority userAuthority);

    void removeFile(String fileId, UserAuthority userAuthority);

    ResourceLibraryFileContentDTO getTextPreview(String fileId, UserAuthority userAuthority);

    ResourceLibraryFileContentDTO getPersistedTextPreview(String fileId);

    ResourceLibraryReadableFileDTO ensureReadableFile(String fileId, UserAuthority userAuthority);

    ResourceLibraryFileContentDTO getWorkingCopyTextPreview(String fileId, String sessionId, UserAuthority userAuthority);

    /**
     * Writes the preview into the given response instead of returning it; page is a nullable
     * Integer, like the paging arguments of queryFiles.
     */
    void streamPreview(String fileId, String format, Integer page, HttpServletResponse response, UserAuthority userAuthority);

    void streamPersistedPreview(String fileId, String format, Integer page, HttpServletResponse response);

    /**
     * Like streamPreview, but it reads the file's working copy in the given session.
     */
    void streamWorkingCopyPreview(String fileId, String sessionId, String format, Integer page, HttpServletResponse response,
                                  UserAuthority userAuthority);

    /**
     * Takes no separate session id, unlike the working-copy readers, so any session must come from
     * the command.
     */
    void saveFileChatWorkingCopy(String fileId, ResourceLibraryWorkingCopySaveDTO command, UserAuthority userAuthority);

    void streamThumbnail(String fileId, HttpServletResponse response, UserAuthority userAuthority);

    /**
     * Like streamPreview and streamThumbnail, this writes into the response and returns nothing.
     */
    void streamDownload(String fileId, HttpServletResponse response, UserAuthority userAuthority);

    void streamPersistedDownload(String fileId, HttpServletResponse response);
}
