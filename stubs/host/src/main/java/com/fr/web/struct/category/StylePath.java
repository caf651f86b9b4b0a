package com.fr.web.struct.category;

/**
 * Host stand-in: the BI platform's StylePath, with only the members the plug-in calls.
 */
public class StylePath {

    /**
     * No resource.
     */
    public static final StylePath EMPTY = new StylePath("");

    private final String path;

    private StylePath(String path) {
        this.path = path;
    }

    /**
     * A resource on the class path, for example "com/solberix/plugin/dora/web/main.js".
     */
    public static StylePath build(String path) {
        return new StylePath(path == null ? "" : path);
    }

    /**
     * A resource whose text the host passes through the given parser; the stand-in serves it as it is.
     */
    public static StylePath build(String path, ParserType parserType) {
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
