/*
 * Builds the stylesheet link tags and script tags that the Dora pages inject as styleTag and
 * scriptTag. Each set starts with fixed platform assets addressed under the servlet URL. It then
 * adds files named in a classpath manifest JSON whose items carry isEntry, file, imports and css
 * fields. From that manifest come the entry item's module script and every CSS file reached
 * through its import graph. Each manifest is parsed once per path and kept in a static cache
 * guarded by synchronization, so later requests reuse the result without reading the classpath
 * again.
 */
package com.solberix.plugin.dora.agent.service.resource.helper;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoraResourceHelper {

    /**
     * Classpath directory with no leading slash that holds the templates and manifests. It serves
     * both ClassLoader lookups and, after "/resources?path=/", browser URLs.
     */
    private static final String DORA_WEB_RESOURCE_BASE_PATH = "com/solberix/plugin/dora/web";


    /**
     * Appended to fineServletURL to form resourceURL, onto which buildDoraResourceUrl joins the
     * file paths read from the manifests.
     */
    public static final String DORA_WEB_RESOURCE_PATH = "/resources?path=/" + DORA_WEB_RESOURCE_BASE_PATH;
    /**
     * Fixed platform assets, each appended to fineServletURL with no separator, so each begins
     * with "/".
     */
    public static final String FINEUI_STYLE_PATH = "/file?path=/com/fr/web/ui/fineui.min.css&type=plain&parser=plain";
    public static final String MATERIALS_STYLE_PATH = "/file?path=/com/fr/web/ui/materials.min.css&type=plain&parser=plain";
    public static final String PRIVILEGE_STYLE_PATH = "/file?path=/com/fr/web/resources/dist/privilege.min.css&type=plain&parser=dynamic";
    public static final String FINEUI_SCRIPT_PATH = "/file?path=/com/fr/web/ui/fineui.min.js&type=plain&parser=plain";
    public static final String MATERIALS_SCRIPT_PATH = "/file?path=/com/fr/web/ui/materials.min.js&type=plain&parser=plain";
    public static final String CONSTANT_SCRIPT_PATH = "/file?path=com.fr.decision.web.constant.ConstantGenerator&type=class&parser=plain";
    public static final String I18N_TEXT_SCRIPT_PATH = "/file?path=com.solberix.foundation.api.web.component.I18nTextGenerator&time=1775208570070&type=class&parser=plain&tag";
    public static final String PRIVILEGE_SCRIPT_PATH = "/file?path=/com/fr/web/resources/dist/privilege.min.js&type=plain&parser=plain";
    public static final String DORA_VAN_CSS = "/file?path=/com/solberix/web/css/van-analysis.min.css&type=plain&parser=dynamic";
    public static final String DORA_VAN_JS = "/file?path=/com/solberix/web/js/van-analysis.min.js&type=plain&parser=plain";
    /**
     * Manifest for the management page; the chat and explore pages share the chat manifest.
     */
    private static final String DORA_DEV_MANIFEST_PATH = DORA_WEB_RESOURCE_BASE_PATH + "/manifest-dora-dev.json";
    private static final String DORA_CHAT_MANIFEST_PATH = DORA_WEB_RESOURCE_BASE_PATH + "/manifest-dora-chat.json";
    /**
     * Keyed by manifest path and guarded by synchronizing on the map itself. It is never cleared,
     * so a changed manifest is not seen while this class stays loaded.
     */
    private static final Map<String, DoraEntryResource> DORA_ENTRY_RESOURCE_CACHE = new HashMap<String, DoraEntryResource>();

    private DoraResourceHelper() {
    }

    /**
     * Returns styleTag and scriptTag for the management page, both read through the cache from
     * manifest-dora-dev.json.
     */
    public static Map<String, Object> buildInjectParams(String fineServletURL) {
        String resourceURL = fineServletURL + DORA_WEB_RESOURCE_PATH;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("styleTag", buildPlatformStyleTag(fineServletURL, resourceURL));
        params.put("scriptTag", buildPlatformScriptTag(fineServletURL, resourceURL));
        return params;
    }

    private static String buildPlatformStyleTag(String fineServletURL, String resourceURL) {
        StringBuilder builder = new StringBuilder();
        // Common stylesheets are written first and the entry's CSS after them, so entry rules
        // appear later in the page.
        buildCommonCssTag(builder, fineServletURL);
        appendDoraEntryStyleTags(builder, resourceURL, DORA_DEV_MANIFEST_PATH);
        return builder.toString();
    }

    private static String buildPlatformScriptTag(String fineServletURL, String resourceURL) {
        StringBuilder builder = new StringBuilder();
        buildCommonJsTag(builder, fineServletURL);
        // The entry module comes after all classic scripts. As a module script it is deferred by
        // the browser and runs once the page has been parsed.
        appendModuleScriptTag(builder, buildDoraResourceUrl(resourceURL, getDoraEntryResource(DORA_DEV_MANIFEST_PATH).getFile()));
        return builder.toString();
    }

    /**
     * Same result as buildInjectParams, but built from manifest-dora-chat.json.
     */
    public static Map<String, Object> buildChatInjectParams(String fineServletURL) {
        String resourceURL = fineServletURL + DORA_WEB_RESOURCE_PATH;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("styleTag", buildChatCssTag(fineServletURL, resourceURL));
        params.put("scriptTag", buildChatScriptTag(fineServletURL, resourceURL));
        return params;
    }

    private static String buildChatCssTag(String fineServletURL, String resourceURL) {
        StringBuilder builder = new StringBuilder();
        buildCommonCssTag(builder, fineServletURL);
        appendDoraEntryStyleTags(builder, resourceURL, DORA_CHAT_MANIFEST_PATH);
        return builder.toString();
    }

    private static String buildChatScriptTag(String fineServletURL, String resourceURL) {
        StringBuilder builder = new StringBuilder();
        buildCommonJsTag(builder, fineServletURL);
        appendModuleScriptTag(builder, buildDoraResourceUrl(resourceURL, getDoraEntryResource(DORA_CHAT_MANIFEST_PATH).getFile()));
        return builder.toString();
    }

    /**
     * The output keeps this order, and the browser runs these classic scripts in the same
     * sequence.
     */
    private static void buildCommonJsTag(StringBuilder builder, String fineServletURL) {
        appendScriptTag(builder, fineServletURL + FINEUI_SCRIPT_PATH);
        appendScriptTag(builder, fineServletURL + MATERIALS_SCRIPT_PATH);
        appendScriptTag(builder, fineServletURL + CONSTANT_SCRIPT_PATH);
        appendScriptTag(builder, fineServletURL + I18N_TEXT_SCRIPT_PATH);
        appendScriptTag(builder, fineServletURL + PRIVILEGE_SCRIPT_PATH);
        appendScriptTag(builder, fineServletURL + DORA_VAN_JS);
    }

    private static void buildCommonCssTag(StringBuilder builder, String fineServletURL) {
        appendStyleTag(builder, fineServletURL + FINEUI_STYLE_PATH);
        appendStyleTag(builder, fineServletURL + MATERIALS_STYLE_PATH);
        appendStyleTag(builder, fineServletURL + PRIVILEGE_STYLE_PATH);
        appendStyleTag(builder, fineServletURL + DORA_VAN_CSS);
    }

    private static void appendStyleTag(StringBuilder builder, String path) {
        // A newline is written only between tags, never before the first one; the two other append
        // methods follow the same rule.
        if (builder.length() > 0) {
            builder.append('\n');
        }
        builder.append("<link rel=\"stylesheet\" href=\"").append(path).append("\">");
    }

    private static void appendScriptTag(StringBuilder builder, String path) {
        if (builder.length() > 0) {
            builder.append('\n');
        }
        builder.append("<script src=\"").append(path).append("\"></script>");
    }

    private static void appendModuleScriptTag(StringBuilder builder, String path) {
        if (builder.length() > 0) {
            builder.append('\n');
        }
        builder.append("<script type=\"module\" src=\"").append(path).append("\"></script>");
    }

    private static void appendDoraEntryStyleTags(StringBuilder builder, String resourceURL, String manifestPath) {
        for (String cssFile : getDoraEntryResource(manifestPath).getCssFiles()) {
            appendStyleTag(builder, buildDoraResourceUrl(resourceURL, cssFile));
        }
    }

    /**
     * Joins with exactly one slash, so both "assets/a.css" and "/assets/a.css" give resourceURL +
     * "/assets/a.css".
     */
    private static String buildDoraResourceUrl(String resourceURL, String resourcePath) {
        if (resourcePath.startsWith("/")) {
            return resourceURL + resourcePath;
        }
        return resourceURL + "/" + resourcePath;
    }

    private static DoraEntryResource getDoraEntryResource(String manifestPath) {
        // Lookup and load share one synchronized block, so concurrent first requests parse a
        // manifest only once. A read failure throws before put, so nothing is cached and the next
        // call tries again.
        synchronized (DORA_ENTRY_RESOURCE_CACHE) {
            DoraEntryResource cached = DORA_ENTRY_RESOURCE_CACHE.get(manifestPath);
            if (cached != null) {
                return cached;
            }
            DoraEntryResource resource = readDoraEntryResource(manifestPath);
            DORA_ENTRY_RESOURCE_CACHE.put(manifestPath, resource);
            return resource;
        }
    }

    private static DoraEntryResource readDoraEntryResource(String manifestPath) {
        try {
            // Returns the first item, in key iteration order, whose isEntry is true;
            // getBooleanValue treats a missing flag as false.
            JSONObject manifest = JSONObject.parseObject(readClasspathResource(manifestPath));
            for (String key : manifest.keySet()) {
                JSONObject item = manifest.getJSONObject(key);
                if (item != null && item.getBooleanValue("isEntry")) {
                    return new DoraEntryResource(item.getString("file"), readCssFiles(manifest, item));
                }
            }
            // Reached when no item is flagged as an entry, for example an empty manifest {}.
            throw new IllegalStateException("Dora ESM manifest has no entry: " + manifestPath);
        } catch (IOException e) {
            // A missing manifest arrives here as the IOException from readClasspathResource and is
            // rethrown unchecked.
            throw new IllegalStateException("Failed to read Dora ESM manifest: " + manifestPath, e);
        }
    }

    private static List<String> readCssFiles(JSONObject manifest, JSONObject entryItem) {
        List<String> cssFiles = new ArrayList<String>();
        collectCssFiles(manifest, entryItem, cssFiles, new ArrayList<String>());
        // An empty result is replaced by the shared immutable empty list.
        return cssFiles.isEmpty() ? Collections.<String>emptyList() : cssFiles;
    }

    /**
     * Depth-first walk that adds each import's CSS, recursively, before the item's own css. An
     * entry that imports "_v.js" (css ["v.css"]) and has css ["index.css"] gives ["v.css",
     * "index.css"]. visitedKeys lets each import key be followed once, which also stops import
     * cycles, and keys with no manifest item are skipped.
     */
    private static void collectCssFiles(JSONObject manifest, JSONObject item, List<String> cssFiles, List<String> visitedKeys) {
        JSONArray imports = item.getJSONArray("imports");
        if (imports != null && !imports.isEmpty()) {
            for (int i = 0; i < imports.size(); i++) {
                String importKey = imports.getString(i);
                if (importKey == null || visitedKeys.contains(importKey)) {
                    continue;
                }
                visitedKeys.add(importKey);
                JSONObject importItem = manifest.getJSONObject(importKey);
                if (importItem != null) {
                    collectCssFiles(manifest, importItem, cssFiles, visitedKeys);
                }
            }
        }
        appendCssFiles(item.getJSONArray("css"), cssFiles);
    }

    private static void appendCssFiles(JSONArray cssArray, List<String> cssFiles) {
        if (cssArray == null || cssArray.isEmpty()) {
            return;
        }
        for (int i = 0; i < cssArray.size(); i++) {
            String cssFile = cssArray.getString(i);
            // Null names and duplicates are skipped, so a stylesheet shared by several imports is
            // linked once; contains is a linear scan.
            if (cssFile != null && !cssFiles.contains(cssFile)) {
                cssFiles.add(cssFile);
            }
        }
    }

    private static String readClasspathResource(String resourcePath) throws IOException {
        // ClassLoader paths take no leading slash, which is why the manifest paths are built from
        // a base path without one.
        InputStream inputStream = DoraResourceHelper.class.getClassLoader().getResourceAsStream(resourcePath);
        if (inputStream == null) {
            throw new IOException("Resource not found: " + resourcePath);
        }
        // Try-with-resources closes the stream even when reading fails.
        try (InputStream in = inputStream;
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Reads 4096-byte chunks until read returns -1, then decodes all bytes as UTF-8 in one
            // step, so a multi-byte character split across chunks still decodes correctly.
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Parsed result of one manifest: the entry's script path and its CSS paths in link order. Both
     * fields are final and set only by the constructor.
     */
    private static class DoraEntryResource {
        private final String file;
        private final List<String> cssFiles;

        private DoraEntryResource(String file, List<String> cssFiles) {
            this.file = file;
            this.cssFiles = cssFiles;
        }

        private String getFile() {
            return file;
        }

        private List<String> getCssFiles() {
            return cssFiles;
        }
    }
}
