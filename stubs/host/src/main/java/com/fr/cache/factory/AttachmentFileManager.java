package com.fr.cache.factory;

import com.fr.cache.Attachment;
import com.fr.web.AttachmentHelper;

import java.io.InputStream;

/**
 * Host stand-in: the BI platform's AttachmentFileManager, with only the members the plug-in calls.
 */
public class AttachmentFileManager {

    private static final AttachmentFileManager MANAGER = new AttachmentFileManager();

    public static AttachmentFileManager getManager() {
        return MANAGER;
    }

    /**
     * Attachments are kept by {@link AttachmentHelper} under the path repository + "/" + id, so a
     * file exists when an attachment has that id as its name and that path.
     */
    public boolean exist(String fileName, String repository) {
        return find(fileName, repository) != null;
    }

    /**
     * The size in bytes, or -1 when there is no such file.
     */
    public long getLength(String fileName, String repository) {
        Attachment attachment = find(fileName, repository);
        return attachment == null ? -1L : attachment.getBytes().length;
    }

    /**
     * The content, or null when there is no such file.
     */
    public InputStream getFile(String fileName, String repository) {
        Attachment attachment = find(fileName, repository);
        return attachment == null ? null : attachment.getInputStream();
    }

    private Attachment find(String fileName, String repository) {
        Attachment attachment = AttachmentHelper.getAttachment(fileName);
        if (attachment == null) {
            return null;
        }
        String expected = repository == null ? null : repository + "/" + fileName;
        return expected == null || expected.equals(attachment.getPath()) ? attachment : null;
    }
}
