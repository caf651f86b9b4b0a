package com.fr.io.repository;

/**
 * Host stand-in: the BI platform's FineFileEntry, with only the members the plug-in calls.
 */
public class FineFileEntry {
    private final String name;
    private final boolean directory;

    public FineFileEntry(String name, boolean directory) {
        this.name = name;
        this.directory = directory;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }
}
