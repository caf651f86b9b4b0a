/*
 * Bridges stored attachments and the remote upload connector. uploadFiles resolves each attachment
 * id to its stored file and reads the whole stream into memory. It then hands the filename and
 * bytes to the connector, one attachment at a time, and merges the returned file items into one
 * result. Listing and deleting by filename go straight to the connector. Deleting by attachment id
 * first looks up the attachment's stored filename and deletes under that name. The connector is
 * the only state and is fixed at construction.
 */
package com.solberix.plugin.dora.agent.service.upload.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.service.dto.UploadFileItemDTO;
import com.solberix.plugin.dora.agent.service.dto.UploadFileListDTO;
import com.solberix.plugin.dora.agent.service.dto.UploadResultDTO;
import com.solberix.plugin.dora.agent.service.upload.FineAIUploadConnector;
import com.solberix.plugin.dora.agent.service.upload.UploadProxyService;
import com.fr.cache.Attachment;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.web.AttachmentHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads bytes by attachmentId and calls the FineAI remote API.
 */
@AutoBind
public class FineUploadProxyService implements UploadProxyService {

    /**
     * Set once by a constructor and used for every remote call; nothing here checks it for null.
     */
    private final FineAIUploadConnector uploadConnector;

    /**
     * Looks the connector up through ConversationContext and delegates to the package-private
     * constructor.
     */
    public FineUploadProxyService() {
        this(ConversationContext.getBean(FineAIUploadConnector.class));
    }

    /**
     * Takes the connector as given, so a caller in the same package can supply its own instance.
     */
    FineUploadProxyService(FineAIUploadConnector uploadConnector) {
        this.uploadConnector = uploadConnector;
    }

    /**
     * Each id is handled on its own: empty ids, missing attachments, empty filenames, empty or
     * unreadable content and any exception are logged and skipped, so one bad attachment does not
     * stop the rest. The list itself must not be null.
     */
    @Override
    public UploadResultDTO uploadFiles(String sessionId, List<String> attachmentIds, Locale locale) {
        List<UploadFileItemDTO> allFiles = new ArrayList<>();
        for (String attachmentId : attachmentIds) {
            if (StringUtils.isEmpty(attachmentId)) {
                continue;
            }
            try {
                Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
                if (attachment == null) {
                    FineLoggerFactory.getLogger().error(
                            "[UploadProxy] Attachment not found, attachmentId={}", attachmentId);
                    continue;
                }
                String fileName = attachment.getFilename();
                if (StringUtils.isEmpty(fileName)) {
                    FineLoggerFactory.getLogger().error(
                            "[UploadProxy] Attachment filename is empty, attachmentId={}", attachmentId);
                    continue;
                }
                // toByteArray returns null for a null stream or a failed read, so both cases fall
                // into the empty check below.
                byte[] fileBytes = toByteArray(attachment.getInputStream());
                if (fileBytes == null || fileBytes.length == 0) {
                    FineLoggerFactory.getLogger().error(
                            "[UploadProxy] Attachment bytes empty, attachmentId={}", attachmentId);
                    continue;
                }

                // One connector call per attachment; a null result or a null file list adds
                // nothing.
                UploadResultDTO result = uploadConnector.uploadFileBytes(
                        sessionId,
                        fileName,
                        fileBytes,
                        locale);
                if (result != null && result.getFiles() != null) {
                    allFiles.addAll(result.getFiles());
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(
                        "[UploadProxy] Failed to upload attachment, sessionId={}, attachmentId={}",
                        sessionId, attachmentId, e);
            }
        }
        UploadResultDTO resultDTO = new UploadResultDTO();
        // Return success when at least one file was successfully uploaded; otherwise return failure
        resultDTO.setSuccess(!allFiles.isEmpty());
        resultDTO.setFiles(allFiles);
        // The count is the number of items the connector returned, not the number of ids. With ids
        // [a, b, c], a missing and b, c each returning one item, this gives success true and
        // "Uploaded 2 file(s)". If every id is skipped, it gives success false and "Uploaded 0
        // file(s)".
        resultDTO.setMessage("Uploaded " + allFiles.size() + " file(s)");
        return resultDTO;
    }

    @Override
    public UploadFileListDTO listFiles(String sessionId, Locale locale) {
        return uploadConnector.listFiles(sessionId, locale);
    }

    @Override
    public void deleteFile(String sessionId, String filename, Locale locale) {
        uploadConnector.deleteFile(sessionId, filename, locale);
    }

    /**
     * A non-empty filename wins even when an attachmentId is also given; the id is then only
     * logged.
     */
    @Override
    public void deleteFileByFilenameOrAttachmentId(String sessionId, String fileName, String attachmentId, Locale locale) {
        if(!StringUtils.isEmpty(fileName)){
            FineLoggerFactory.getLogger().info(
                    "[UploadProxy] Delete by actual filename, sessionId={}, attachmentId={}, filename={}",
                    sessionId, attachmentId, fileName);
            uploadConnector.deleteFile(sessionId, fileName, locale);
            return;
        }

        deleteFileByAttachmentId(sessionId, attachmentId, locale);
    }

    /**
     * Unlike uploadFiles, nothing is swallowed here: a missing attachment or empty filename throws
     * RuntimeException before any connector call.
     */
    @Override
    public void deleteFileByAttachmentId(String sessionId, String attachmentId, Locale locale) {
        Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
        if (attachment == null) {
            throw new RuntimeException("Attachment not found: " + attachmentId);
        }
        String filename = attachment.getFilename();
        if (StringUtils.isEmpty(filename)) {
            throw new RuntimeException("Attachment filename is empty: " + attachmentId);
        }
        FineLoggerFactory.getLogger().info(
                "[UploadProxy] Delete by attachmentId, sessionId={}, attachmentId={}, filename={}",
                sessionId, attachmentId, filename);
        uploadConnector.deleteFile(sessionId, filename, locale);
    }

    /**
     * Returns null before the try for a null stream, so only a non-null stream reaches the finally
     * that closes it; a close failure is logged and does not change the result.
     */
    private static byte[] toByteArray(InputStream input) {
        if (input == null) {
            return null;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int n;
            // read may return fewer than 4096 bytes, so only the first n are written; a 10000-byte
            // stream arrives as 4096, 4096 and 1808.
            while ((n = input.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, n);
            }
            buffer.flush();
            return buffer.toByteArray();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[UploadProxy] Failed to read input stream", e);
            return null;
        } finally {
            try {
                input.close();
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[UploadProxy] Failed to close input stream", e);
            }
        }
    }
}
