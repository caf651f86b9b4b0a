package com.solberix.plugin.dora.agent.service.upload;

import com.solberix.plugin.dora.agent.service.dto.UploadFileListDTO;
import com.solberix.plugin.dora.agent.service.dto.UploadResultDTO;

import java.util.List;
import java.util.Locale;

/**
 * File upload (proxy / delegation within FR process).
 * Orchestrates the upload workflow, delegating HTTP communication to {@link FineAIUploadConnector}.
 *
 * @see FineUploadProxyService (implementation)
 */
public interface UploadProxyService {

    /**
     * Upload one or more attachments.
     *
     * @param sessionId        session identifier
     * @param attachmentIds    internal attachment IDs referencing stored files
     * @param locale           user locale
     * @return upload result
     */
    UploadResultDTO uploadFiles(String sessionId, List<String> attachmentIds, Locale locale);

    /**
     * List uploaded files for the session.
     *
     * @param sessionId session identifier
     * @param locale    user locale
     * @return upload file list DTO
     */
    UploadFileListDTO listFiles(String sessionId, Locale locale);

    /**
     * Delete an uploaded file.
     *
     * @param sessionId session identifier
     * @param filename  name of the file to delete
     * @param locale    user locale
     */
    void deleteFile(String sessionId, String filename, Locale locale);

    /**
     * Delete an uploaded file by attachment ID, resolving the filename internally.
     * The caller only needs to provide the attachmentId — filename resolution is an internal detail.
     *
     * @param sessionId    session identifier
     * @param attachmentId attachment ID of the file to delete
     * @param locale       user locale
     */
    void deleteFileByAttachmentId(String sessionId, String attachmentId, Locale locale);
}
