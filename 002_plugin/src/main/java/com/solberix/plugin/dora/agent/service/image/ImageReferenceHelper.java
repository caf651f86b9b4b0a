/*
 * Converts image values between a stored form and the form sent to clients. On storage, the value
 * is trimmed and reduced to one canonical form: download URLs and bare ids become "attach:"
 * references, base64 data URIs are saved as new holder-scoped attachments, and URLs containing the
 * asset or download path are cut down to that path. On response, "attach:" references become
 * download URLs under the current request's context and servlet path, and asset paths become a
 * resources URL. The copy and removal helpers share one id-extraction routine, so an "attach:"
 * reference, a bare id and a download URL for the same id count as one attachment.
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
    public static final String DORA_WEB_ASSET_IMAGE_PATH_PREFIX = "/assets/images/";
    public static final String DORA_AGENT_AVATAR_PATH = DORA_WEB_ASSET_IMAGE_PATH_PREFIX + "dora_agent_avatar.png";

    /**
     * DOTALL lets the base64 payload span line breaks; group 1 is the image MIME type and group 2
     * is the payload.
     */
    private static final Pattern DATA_IMAGE_PATTERN = Pattern.compile(
            "^data:(image/[^;]+);base64,(.+)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * An id is 16 to 128 letters, digits, underscores or hyphens; any plain string of this shape
     * is treated as an attachment id.
     */
    private static final Pattern ATTACH_ID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{16,128}$");

    private ImageReferenceHelper() {
    }

    public static String normalizeForStorage(String value, String fileNamePrefix) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        String trimmed = value.trim();
        if (trimmed.startsWith(ATTACH_PREFIX)) {
            return trimmed;
        }
        String normalizedValue = normalizeInternalImageUrl(trimmed);
        normalizedValue = normalizeDoraWebAssetImagePath(normalizedValue);
        String attachmentIdFromDownloadUrl = extractAttachmentIdFromDownloadUrl(normalizedValue);
        if (attachmentIdFromDownloadUrl != null) {
            return toAttachRef(attachmentIdFromDownloadUrl);
        }
        // Creates a new attachment as a side effect, so calling this twice with the same data URI
        // stores the bytes twice.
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
     * Unlike the storage path, this method does not trim before checking. With context "/webroot"
     * and servlet "/decision", "/assets/images/dora_agent_avatar.png" becomes
     * "/webroot/decision/resources?path=/com/solberix/plugin/dora/web/assets/images/dora_agent_avatar.png".
     */
    public static String normalizeForResponse(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (isAttachRef(value)) {
            return buildDownloadUrl(extractAttachmentId(value));
        }
        if (value.startsWith(DORA_WEB_ASSET_IMAGE_PATH_PREFIX)) {
            return getDecisionBasePath() + "/resources?path=/com/solberix/plugin/dora/web" + value;
        }
        return normalizeInternalImageUrl(value);
    }

    public static boolean isAttachRef(String value) {
        return StringUtils.isNotEmpty(value) && value.startsWith(ATTACH_PREFIX);
    }

    public static String toAttachRef(String attachmentId) {
        return ATTACH_PREFIX + attachmentId;
    }

    /**
     * Precondition: the value starts with ATTACH_PREFIX. Nothing checks this, and an input shorter
     * than the prefix makes substring throw.
     */
    public static String extractAttachmentId(String attachRef) {
        return attachRef.substring(ATTACH_PREFIX.length());
    }

    /**
     * Outside a request the base path is empty, so the result is just DOWNLOAD_PATH followed by
     * the id.
     */
    public static String buildDownloadUrl(String attachmentId) {
        return getDecisionBasePath() + DOWNLOAD_PATH + attachmentId;
    }

    /**
     * Makes the returned reference point to a new attachment holding the same bytes as the source
     * attachment. Non-references and missing or empty attachments come back as the normalized
     * value. The copy is named prefix + "-" + the original file name, or prefix + "-" + the
     * current millis if the original has no name.
     */
    public static String copyForStorage(String value, String fileNamePrefix) {
        String storageValue = normalizeForStorage(value, fileNamePrefix);
        // The raw input is tested here because storageValue is already an "attach:" reference by
        // this point; a data image has just been stored as a new attachment, so copying it again
        // would duplicate it.
        if (!isAttachRef(storageValue) || isDataImage(value)) {
            return storageValue;
        }
        String attachmentId = extractAttachmentId(storageValue);
        Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
        if (attachment == null || attachment.getBytes() == null) {
            return storageValue;
        }
        String fileName = StringUtils.isEmpty(attachment.getFilename())
                ? fileNamePrefix + "-" + System.currentTimeMillis()
                : fileNamePrefix + "-" + attachment.getFilename();
        Attachment copied = AttachmentHelper.addAttachment("image", fileName, attachment.getBytes(),
                AttachmentScope.HOLDER);
        if (StringUtils.isEmpty(copied.getID())) {
            throw new IllegalStateException("Copy image attachment failed");
        }
        return toAttachRef(copied.getID());
    }

    public static void removeStaleAttachment(String oldValue, String newValue) {
        removeAttachmentIfUnreferenced(oldValue, newValue);
    }

    /**
     * The candidate and each reference may be an "attach:" reference, a bare id or a download URL;
     * they are compared by extracted id. A null references array means nothing else refers to the
     * candidate. A candidate that yields no id removes nothing.
     */
    public static void removeAttachmentIfUnreferenced(String candidate, String... references) {
        String candidateAttachmentId = extractAttachmentIdIfPresent(candidate);
        if (StringUtils.isEmpty(candidateAttachmentId)) {
            return;
        }
        if (references != null) {
            for (String reference : references) {
                if (Objects.equals(candidateAttachmentId, extractAttachmentIdIfPresent(reference))) {
                    return;
                }
            }
        }
        AttachmentHelper.removeAttachment(candidateAttachmentId);
    }

    /**
     * The value is trimmed before matching, so surrounding whitespace still counts as a data
     * image.
     */
    public static boolean isDataImage(String value) {
        return StringUtils.isNotEmpty(value) && DATA_IMAGE_PATTERN.matcher(value.trim()).matches();
    }

    /**
     * With "data:image/PNG;base64,..." and prefix "avatar", the MIME type becomes "image/png" and
     * the file name "avatar-<millis>.png". Malformed base64 makes the decoder throw
     * IllegalArgumentException.
     */
    private static String createAttachmentByDataImage(String dataImage, String fileNamePrefix) {
        Matcher matcher = DATA_IMAGE_PATTERN.matcher(dataImage);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid data image");
        }
        String mimeType = matcher.group(1).toLowerCase(Locale.ROOT);
        String base64Data = matcher.group(2);
        // Whitespace is removed before decoding because the basic decoder rejects the line breaks
        // that DOTALL lets through.
        byte[] bytes = Base64.getDecoder().decode(base64Data.replaceAll("\\s+", ""));
        String extension = extensionByMimeType(mimeType);
        String fileName = fileNamePrefix + "-" + System.currentTimeMillis() + "." + extension;
        Attachment attachment = AttachmentHelper.addAttachment("image", fileName, bytes,
                AttachmentScope.HOLDER);
        if (StringUtils.isEmpty(attachment.getID())) {
            throw new IllegalStateException("Create image attachment failed");
        }
        return attachment.getID();
    }

    private static boolean looksLikeAttachmentId(String value) {
        return ATTACH_ID_PATTERN.matcher(value).matches();
    }

    /**
     * Tries the three forms in order (attach reference, bare id, download URL) and returns null if
     * none applies.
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

    /**
     * The id is the text after the first DOWNLOAD_PATH, up to '?' or '#'. Text with an extra path
     * segment or a trailing slash fails the id pattern and gives null.
     */
    private static String extractAttachmentIdFromDownloadUrl(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        int idx = value.indexOf(DOWNLOAD_PATH);
        if (idx < 0) {
            return null;
        }
        String attachmentId = substringUntilTerminator(value, idx + DOWNLOAD_PATH.length());
        return looksLikeAttachmentId(attachmentId) ? attachmentId : null;
    }

    /**
     * Substring tests where the first match wins, so "image/svg+xml" gives "svg". Any type that
     * matches none of them gets "img".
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
     * Removes any scheme, host or context before DOWNLOAD_PATH, as well as the query and fragment.
     * If the path is absent, the original value is returned untrimmed.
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

    private static String normalizeDoraWebAssetImagePath(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        int idx = value.indexOf(DORA_WEB_ASSET_IMAGE_PATH_PREFIX);
        if (idx < 0) {
            return value;
        }
        return DORA_WEB_ASSET_IMAGE_PATH_PREFIX
                + substringUntilTerminator(value, idx + DORA_WEB_ASSET_IMAGE_PATH_PREFIX.length());
    }

    /**
     * Ends at the first '?' or '#' at or after start, or otherwise at the end of the string. For
     * example, "a/b?x#y" with start 0 gives "a/b".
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
     * Reads the request bound to the current thread. Without one the result is an empty string, so
     * the URLs built from it become root-relative paths.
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
