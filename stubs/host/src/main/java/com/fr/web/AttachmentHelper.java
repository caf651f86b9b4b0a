package com.fr.web;

import com.fr.cache.Attachment;
import com.fr.cache.type.AttachmentScope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the BI platform's AttachmentHelper, with only the members the plug-in calls.
 */
public class AttachmentHelper {

    private static final Map<String, Attachment> ATTACHMENTS = new ConcurrentHashMap<>();

    /**
     * Stores the content under a new id, in memory.
     */
    public static Attachment addAttachment(String module, String fileName, byte[] bytes, AttachmentScope scope) {
        String id = UUID.randomUUID().toString().replace("-", "");
        Attachment attachment = new Attachment(id, fileName, guessType(fileName), bytes, module + "/" + id);
        ATTACHMENTS.put(id, attachment);
        return attachment;
    }

    /**
     * Reads the stream to its end and stores it like the byte form; width and height are kept
     * for images by the platform and unused here.
     */
    public static Attachment addAttachment(String module, String fileName, InputStream inputStream,
                                           int width, int height, AttachmentScope scope) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return addAttachment(module, fileName, out.toByteArray(), scope);
    }

    /**
     * The attachment with the id, or null.
     */
    public static Attachment getAttachment(String id) {
        return id == null ? null : ATTACHMENTS.get(id);
    }

    public static void removeAttachment(String id) {
        if (id != null) {
            ATTACHMENTS.remove(id);
        }
    }

    private static String guessType(String fileName) {
        return fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
    }
}
