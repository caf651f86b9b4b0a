package com.fr.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Host stand-in: the BI platform's Attachment, with only the members the plug-in calls.
 */
public class Attachment {

    private final String id;

    private final String filename;

    private final String type;

    private final byte[] bytes;

    private final String path;

    public Attachment(String id, String filename, String type, byte[] bytes, String path) {
        this.id = id;
        this.filename = filename;
        this.type = type;
        this.bytes = bytes == null ? new byte[0] : bytes.clone();
        this.path = path;
    }

    public String getID() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * The content type, guessed from the file name; null when unknown.
     */
    public String getType() {
        return type;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Where the content is kept: the module, "/", the id.
     */
    public String getPath() {
        return path;
    }
}
