/*
 * Converts image references between a stored form and the form returned to clients.
 * normalizeForStorage turns download URLs, data-image strings and bare attachment ids into
 * "attach:<id>" references, and saves a data image as a new attachment first. normalizeForResponse
 * turns such references back into download URLs under the current request's context and servlet
 * path. removeStaleAttachment deletes the attachment behind an old value once the new value no
 * longer points to it. Every member is static, and the only state is the compiled patterns.
 */
package com.solberix.plugin.dora.agent.service.image;

import com.fr.cache.Attachment;
import com.fr.cache.type.AttachmentScope;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.context.request.RequestContextHolder;
import com.fr.third.springframework.web.context.request.ServletRequestAttributes;
import com.fr.web.AttachmentHelper;

import java.util.Base64;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class ImageReferenceHelper {

    public static final String ATTACH_PREFIX = "attach:";
    public static final String DOWNLOAD_PATH = "/dora/config/image/file/";
    public static final String DORA_AGENT_AVATAR_PATH = "/assets/images/dora_agent_avatar.png";

    /**
     * Case-insensitive match; group 1 is the mime type and group 2 the base64 payload, and
     * createAttachmentByDataImage reads both groups again.
     */
    private static final Pattern DATA_IMAGE_PATTERN = Pattern.compile("^data:(image/[^;]+);base64,(.+)$",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Wherever this pattern is applied, a whole string of 16 to 128 letters, digits, underscores
     * or hyphens counts as an attachment id.
     */
    private static final Pattern ATTACH_ID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{16,128}$");

    private ImageReferenceHelper() {
    }

    public static String normalizeForStorage(String value, String fileNamePrefix) {
        // Null and empty values pass through unchanged.
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        String trimmed = value.trim();
        if (trimmed.startsWith(ATTACH_PREFIX)) {
            return trimmed;
        }
        String normalizedValue = normalizeInternalImageUrl(trimmed);
        String attachmentIdFromDownloadUrl = extractAttachmentIdFromDownloadUrl(normalizedValue);
        if (attachmentIdFromDownloadUrl != null) {
            return toAttachRef(attachmentIdFromDownloadUrl);
        }
        if (isDataImage(normalizedValue)) {
            String attachmentId = createAttachmentByDataImage(normalizedValue, fileNamePrefix);
            return toAttachRef(attachmentId);
        }
        if (looksLikeAttachmentId(normalizedValue)) {
            return toAttachRef(normalizedValue);
        }
        return normalizedValue;
    }

    /**
     * Unlike normalizeForStorage, the value is not trimmed before the reference and avatar checks.
     */
    public static String normalizeForResponse(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (isAttachRef(value)) {
            return buildDownloadUrl(extractAttachmentId(value));
        }
        // Only an exact match of the bundled avatar path is rewritten into a resources URL under
        // the base path.
        if (DORA_AGENT_AVATAR_PATH.equals(value)) {
             return getDecisionBasePath() + "/resources?path=/com/solberix/plugin/dora/web" + value;
        }
        // Any other value containing the download path comes back as the relative path, with host,
        // prefix, query and fragment removed; values without it are returned as given.
        return normalizeInternalImageUrl(value);
    }

    public static boolean isAttachRef(String value) {
        return StringUtils.isNotEmpty(value) && value.startsWith(ATTACH_PREFIX);
    }

    public static String toAttachRef(String attachmentId) {
        return ATTACH_PREFIX + attachmentId;
    }

    /**
     * Precondition: attachRef starts with ATTACH_PREFIX, which callers check with isAttachRef
     * first.
     */
    public static String extractAttachmentId(String attachRef) {
        return attachRef.substring(ATTACH_PREFIX.length());
    }

    /**
     * Example: context path "/webroot" and servlet path "/decision" give
     * "/webroot/decision/dora/config/image/file/<id>". Outside a request the result starts at
     * DOWNLOAD_PATH.
     */
    public static String buildDownloadUrl(String attachmentId) {
        return getDecisionBasePath() + DOWNLOAD_PATH + attachmentId;
    }

    /**
     * The old and new values may each be a reference, a bare id or a download URL, and both
     * resolve to an id the same way. Nothing is removed when the old value has no id or the two
     * ids match. A new value with no id removes the old attachment.
     */
    public static void removeStaleAttachment(String oldValue, String newValue) {
        String oldAttachmentId = extractAttachmentIdIfPresent(oldValue);
        if (StringUtils.isEmpty(oldAttachmentId)) {
            return;
        }
        String newAttachmentId = extractAttachmentIdIfPresent(newValue);
        if (Objects.equals(oldAttachmentId, newAttachmentId)) {
            return;
        }
        AttachmentHelper.removeAttachment(oldAttachmentId);
    }

    private static boolean isDataImage(String value) {
        return DATA_IMAGE_PATTERN.matcher(value).matches();
    }

    /**
     * Throws when the string does not match. Base64 decoding throws IllegalArgumentException on a
     * malformed payload. The file name is the prefix, a hyphen, the current millis and the
     * extension. An empty id from the attachment store counts as a failed creation.
     */
    private static String createAttachmentByDataImage(String dataImage, String fileNamePrefix) {
        Matcher matcher = DATA_IMAGE_PATTERN.matcher(dataImage);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid data image");
        }
        String mimeType = matcher.group(1).toLowerCase(Locale.ROOT);
        String base64Data = matcher.group(2);
        byte[] bytes = Base64.getDecoder().decode(base64Data);
        String extension = extensionByMimeType(mimeType);
        String fileName = fileNamePrefix + "-" + System.currentTimeMillis() + "." + extension;
        Attachment attachment = AttachmentHelper.addAttachment("image", fileName, bytes, AttachmentScope.HOLDER);
        if (StringUtils.isEmpty(attachment.getID())) {
            throw new IllegalStateException("Create image attachment failed");
        }
        return attachment.getID();
    }

    private static boolean looksLikeAttachmentId(String value) {
        return ATTACH_ID_PATTERN.matcher(value).matches();
    }

    /**
     * Tries the reference prefix first, then the whole string as an id, then an id after the
     * download path. Returns null when none of them apply.
     */
    private static String extractAttachmentIdIfPresent(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        if (isAttachRef(value)) {
            return extractAttachmentId(value);
        }
        if (looksLikeAttachmentId(value)) {
            return value;
        }
        return extractAttachmentIdFromDownloadUrl(value);
    }

    private static String extractAttachmentIdFromDownloadUrl(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        // Only the first occurrence of the download path counts, and the text after it must pass
        // ATTACH_ID_PATTERN or the result is null.
        int idx = value.indexOf(DOWNLOAD_PATH);
        if (idx < 0) {
            return null;
        }
        String attachmentId = substringUntilTerminator(value, idx + DOWNLOAD_PATH.length());
        return looksLikeAttachmentId(attachmentId) ? attachmentId : null;
    }

    /**
     * The substring checks run in order, so "image/svg+xml" yields "svg" and "image/jpeg" yields
     * "jpg"; any unmatched type gets "img".
     */
    private static String extensionByMimeType(String mimeType) {
        if (mimeType.contains("png")) {
            return "png";
        }
        if (mimeType.contains("jpeg") || mimeType.contains("jpg")) {
            return "jpg";
        }
        if (mimeType.contains("gif")) {
            return "gif";
        }
        if (mimeType.contains("webp")) {
            return "webp";
        }
        if (mimeType.contains("bmp")) {
            return "bmp";
        }
        if (mimeType.contains("svg")) {
            return "svg";
        }
        return "img";
    }

    /**
     * Searches the trimmed value, but returns the original value untouched when the download path
     * is absent.
     */
    private static String normalizeInternalImageUrl(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        String trimmed = value.trim();
        int idx = trimmed.indexOf(DOWNLOAD_PATH);
        if (idx < 0) {
            return value;
        }
        return DOWNLOAD_PATH + substringUntilTerminator(trimmed, idx + DOWNLOAD_PATH.length());
    }

    /**
     * Cuts at whichever of '?' or '#' comes first after start, or else at the end; "abc?x#y" from
     * start 0 gives "abc".
     */
    private static String substringUntilTerminator(String value, int start) {
        int end = value.length();
        int queryIdx = value.indexOf('?', start);
        if (queryIdx >= 0) {
            end = Math.min(end, queryIdx);
        }
        int fragmentIdx = value.indexOf('#', start);
        if (fragmentIdx >= 0) {
            end = Math.min(end, fragmentIdx);
        }
        return value.substring(start, end);
    }

    /**
     * RequestContextHolder yields null outside a bound request, so the base path falls back to "".
     * A null context or servlet path counts as empty.
     */
    private static String getDecisionBasePath() {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            return "";
        }
        HttpServletRequest request = attributes.getRequest();
        if (request == null) {
            return "";
        }
        String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
        String servletPath = request.getServletPath() == null ? "" : request.getServletPath();
        return contextPath + servletPath;
    }
}
