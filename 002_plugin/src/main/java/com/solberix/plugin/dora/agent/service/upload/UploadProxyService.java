package com.solberix.plugin.dora.agent.service.upload;

import com.solberix.plugin.dora.agent.service.dto.UploadFileListDTO;
import com.solberix.plugin.dora.agent.service.dto.UploadResultDTO;

import java.util.List;
import java.util.Locale;

/**
 * Reads attachments and invokes the Connector to upload them to the FineAI remote service.
 */
public interface UploadProxyService {

    /** Upload files. attachmentIds: List of Attachment IDs. */
    UploadResultDTO uploadFiles(String sessionId, List<String> attachmentIds, Locale locale);

    /** List files. */
    UploadFileListDTO listFiles(String sessionId, Locale locale);

    /** Delete a file. */
    void deleteFile(String sessionId, String filename, Locale locale);

    /** Delete by filename when it is given; otherwise delete by attachmentId. */
    void deleteFileByFilenameOrAttachmentId(String sessionId, String filename, String attachmentId, Locale locale);

    /** Find the corresponding actual filename via attachmentId and delete it on the FineAI side. */
    void deleteFileByAttachmentId(String sessionId, String attachmentId, Locale locale);
}
