package com.fr.cache;

/**
 * Host stand-in: the BI platform's AttachmentFileBase, with only the members the plug-in calls.
 */
public class AttachmentFileBase {

    private String repository;

    private String fileName;

    /**
     * A stored file: the repository (directory) it is kept in and its name there.
     */
    public AttachmentFileBase(String repository, String fileName) {
        this.repository = repository;
        this.fileName = fileName;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
