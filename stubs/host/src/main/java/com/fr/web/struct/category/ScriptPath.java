package com.fr.web.struct.category;

/**
 * Host stand-in: the BI platform's ScriptPath, with only the members the plug-in calls.
 */
public class ScriptPath {

    /**
     * No resource.
     */
    public static final ScriptPath EMPTY = new ScriptPath("");

    private final String path;

    private ScriptPath(String path) {
        this.path = path;
    }

    /**
     * A resource on the class path, for example "com/solberix/plugin/dora/web/main.js".
     */
    public static ScriptPath build(String path) {
        return new ScriptPath(path == null ? "" : path);
    }

    /**
     * A resource of the given file type; for FileType.CLASS the path is the name of a TextGenerator class
     * whose text is the script.
     */
    public static ScriptPath build(String path, FileType fileType) {
        return build(path);
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
