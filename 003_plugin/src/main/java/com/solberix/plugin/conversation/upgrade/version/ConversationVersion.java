/*
 * Holds a plugin version as a tag plus three integer parts, parses it from text such as
 * V_CHATBI.1.2.3, and compares versions in two ways. isLater requires equal tags, while
 * getComparator looks only at the numbers. getCurrentVersion parses the running plugin's version
 * once and keeps it in a static field for later calls.
 */
package com.solberix.plugin.conversation.upgrade.version;

import com.fr.plugin.context.PluginContexts;
import com.fr.stable.StringUtils;

import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * 版本对象
 */
public class ConversationVersion {

    private final String versionTag;

    private final Integer major;

    private final Integer minor;

    private final Integer patch;

    /**
     * Requires at least one leading character, then exactly three dot-separated digit groups at
     * the end.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile(".+\\.\\d+\\.\\d+\\.\\d+");

    /**
     * Filled lazily by getCurrentVersion and null until its first call.
     */
    private static ConversationVersion CURRENT_VERSION;

    public ConversationVersion(Integer major, Integer minor, Integer patch) {
        this("V_CHATBI", major, minor, patch);
    }

    public ConversationVersion(String versionTag, Integer major, Integer minor, Integer patch) {
        this.versionTag = versionTag;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Versions with different tags never count as later, in either direction. Otherwise the parts
     * are compared in order: 1.3.0 against 1.2.9 has equal majors and minor 3 > 2, so it returns
     * true. Equal versions return false.
     */
    public boolean isLater(ConversationVersion otherVersion) {
        if (!StringUtils.equals(this.versionTag, otherVersion.getVersionTag())) {
            return false;
        }
        if (this.major > otherVersion.getMajor()) {
            return true;
        }
        if (this.major.equals(otherVersion.getMajor())
                && this.minor > otherVersion.getMinor()) {
            return true;
        }
        return this.major.equals(otherVersion.getMajor())
                && this.minor.equals(otherVersion.getMinor())
                && this.patch > otherVersion.getPatch();
    }

    @Override
    public String toString() {
        return String.format("%s.%s.%s.%s", this.versionTag, this.major, this.minor, this.patch);
    }

    /**
     * Orders by major, then minor, then patch. The tag plays no part, so versions with different
     * tags but the same numbers sort as equal.
     */
    public static Comparator<ConversationVersion> getComparator() {
        return Comparator.comparingInt(ConversationVersion::getMajor)
                .thenComparingInt(ConversationVersion::getMinor)
                .thenComparingInt(ConversationVersion::getPatch);
    }

    public static ConversationVersion parseVersion(String version) {
        if (StringUtils.isEmpty(version) || !VERSION_PATTERN.matcher(version).matches()) {
            throw new IllegalArgumentException("Invalid conversation version: " + version);
        }
        // For V_CHATBI.1.2.3 the parts are V_CHATBI, 1, 2 and 3, and the first part becomes the
        // tag.
        String[] split = version.split("\\.");
        return new ConversationVersion(split[0], Integer.parseInt(split[1]),
                Integer.parseInt(split[2]), Integer.parseInt(split[3]));
    }

    public static ConversationVersion getCurrentVersion() {
        if (CURRENT_VERSION == null) {
            String pluginVersion = PluginContexts.currentContext().getVersion();
            CURRENT_VERSION = parseVersion(pluginVersion);
        }
        return CURRENT_VERSION;
    }

    public String getVersionTag() {
        return versionTag;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public Integer getPatch() {
        return patch;
    }


}
