/*
 * Resolves stored attachments by ID, reads each one fully into memory and hands the bytes to the
 * upload connector one attachment at a time, merging the file items the connector reports into a
 * single result. Each attachment is handled in its own try block, so a missing attachment, empty
 * name, empty content or connector error is logged and skipped while the rest of the batch
 * continues. Listing and deleting by filename go straight to the connector. Deleting by attachment
 * ID first looks up the attachment's filename and then deletes by that name. The connector is
 * fetched once at construction and shared by every call.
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
 * File upload service implementation (proxy in-process).
 * Delegates HTTP communication to {@link FineAIUploadConnector}.
 *
 * Responsibilities: attachment resolution, validation, and result assembly.
 */
@AutoBind
public class FineUploadProxyService implements UploadProxyService {

    /**
     * Resolved once in the constructor from ConversationContext, so every call on this service
     * uses the same connector instance.
     */
    private final FineAIUploadConnector uploadConnector;

    public FineUploadProxyService() {
        this.uploadConnector = ConversationContext.getBean(FineAIUploadConnector.class);
    }

    @Override
    public UploadResultDTO uploadFiles(String sessionId, List<String> attachmentIds, Locale locale) {
        // Holds only the items the connector reported back, in the order of attachmentIds, so its
        // size counts returned items rather than attachments.
        List<UploadFileItemDTO> allFiles = new ArrayList<>();

        for (String attachmentId : attachmentIds) {
            // Null or empty IDs are skipped without a log entry, unlike the other skip cases
            // below.
            if (StringUtils.isEmpty(attachmentId)) continue;

            // Any exception from lookup, reading or the connector drops only this attachment and
            // is logged with both the session and attachment IDs.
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

                // toByteArray returns null for a null stream or a read failure, and both cases are
                // treated the same as a zero-length file.
                byte[] fileBytes = toByteArray(attachment.getInputStream());
                if (fileBytes == null || fileBytes.length == 0) {
                    FineLoggerFactory.getLogger().error(
                            "[UploadProxy] Attachment bytes empty, attachmentId={}", attachmentId);
                    continue;
                }

                // Delegate the actual upload to the connector
                UploadResultDTO result = uploadConnector.uploadFileBytes(
                        sessionId, fileName, fileBytes, locale);
                // A null result or a null file list from the connector counts as zero files for
                // this attachment.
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
        // Success means at least one item came back. For example, three IDs where only one upload
        // returns one item give success true and "Uploaded 1 file(s)".
        resultDTO.setSuccess(!allFiles.isEmpty());
        resultDTO.setFiles(allFiles);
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

    @Override
    public void deleteFileByAttachmentId(String sessionId, String attachmentId, Locale locale) {
        // Unlike uploadFiles, a failed lookup here throws to the caller instead of being logged
        // and skipped.
        Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
        if (attachment == null) {
            throw new RuntimeException("Attachment not found: " + attachmentId);
        }
        String filename = attachment.getFilename();
        if (StringUtils.isEmpty(filename)) {
            throw new RuntimeException("Attachment filename is empty: " + attachmentId);
        }
        // Logs the resolved filename so the name actually sent to the connector can be traced back
        // to the attachment ID.
        FineLoggerFactory.getLogger().info(
                "[UploadProxy] Delete by attachmentId, sessionId={}, attachmentId={}, filename={}",
                sessionId, attachmentId, filename);
        uploadConnector.deleteFile(sessionId, filename, locale);
    }

    /**
     * Reads the whole stream into memory in 4096-byte chunks and closes it through
     * try-with-resources; returns null on a null stream or on any exception while reading.
     */
    private static byte[] toByteArray(InputStream input) {
        if (input == null) return null;
        try (InputStream stream = input) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int bytesRead;
            while ((bytesRead = input.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, bytesRead);
            }
            buffer.flush();
            return buffer.toByteArray();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[UploadProxy] Failed to read input stream", e);
            return null;
        }
    }
}
