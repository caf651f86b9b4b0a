/*
 * Reads a required text field or uploaded file from a multipart HTTP request, trying up to three
 * sources in order: servlet parameters or a `MultipartHttpServletRequest` file, then the servlet
 * `Part` API, then a hand-written parser over the raw request body. The hand parser decodes the
 * body as ISO-8859-1, so string offsets line up with byte offsets. It walks from boundary to
 * boundary and stores each part as a trimmed text field, or as an in-memory file when a filename
 * is present. The parsed result is cached as a request attribute, so text and file lookups on the
 * same request share one read of the body. Parts from the container and parts parsed by hand are
 * both adapted to `MultipartFile`, and every lookup that finds nothing throws
 * `IllegalArgumentException`.
 */
package com.solberix.plugin.dora.im.controller.support;

import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.multipart.MultipartFile;
import com.fr.third.springframework.web.multipart.MultipartHttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * 提供对 IM multipart 表单字段的兼容读取能力。
 * <p>
 * 当 {@link HttpServletRequest#getPart(String)} 无法取得字段时，
 * 这里补充手工解析请求体作为兜底，读取文件和文本字段。
 * </p>
 */
public final class ImMultipartFormRequestUtil {
    /**
     * Request attribute key for the cached hand-parsed form; the class name prefix keeps it apart
     * from other attributes on the same request.
     */
    private static final String PARSED_FORM_ATTRIBUTE = ImMultipartFormRequestUtil.class.getName() + ".parsedForm";

    private ImMultipartFormRequestUtil() {
    }

    /**
     * 优先从标准请求/multipart 请求中读取字段，失败后再回退到 `Part` 与手工解析。
     */
    public static String resolveRequiredTextField(HttpServletRequest request, String fieldName) {
        // Ordinary request parameters come first; a blank value counts as missing, so the code
        // goes on to the multipart sources.
        String parameterValue = request.getParameter(fieldName);
        if (hasText(parameterValue)) {
            return parameterValue.trim();
        }

        // The second source is the servlet Part API. `resolvePart` returns null instead of
        // throwing, so a request the container cannot split still reaches the hand parser below.
        Part part = resolvePart(request, fieldName);
        if (part != null) {
            try (InputStream inputStream = part.getInputStream()) {
                // The part bytes are decoded with the request encoding, or UTF-8 when none is set.
                // A part holding only whitespace trims to empty and falls through to the next
                // source.
                String value = new String(readAllBytes(inputStream), resolveCharset(request)).trim();
                if (hasText(value)) {
                    return value;
                }
            } catch (IOException exception) {
                throw new IllegalArgumentException("Failed to read multipart field " + fieldName, exception);
            }
        }

        // The last source is the hand-parsed body; this parses the body only if no earlier call on
        // this request has cached a result.
        String parsedValue = resolveParsedMultipartForm(request).getTextField(fieldName);
        if (hasText(parsedValue)) {
            return parsedValue.trim();
        }
        throw new IllegalArgumentException(fieldName + " is required");
    }

    /**
     * 统一将容器内上传文件、`Part` 和手工解析文件统一适配为 {@link MultipartFile}。
     */
    public static MultipartFile resolveRequiredFile(HttpServletRequest request, String fieldName) {
        // Sources are tried in this order: a file already bound by a Spring multipart request,
        // then a container Part wrapped without copying, then a file buffered by the hand parser.
        MultipartFile multipartFile = resolveMultipartFile(request, fieldName);
        if (multipartFile != null) {
            return multipartFile;
        }

        Part part = resolvePart(request, fieldName);
        if (part != null) {
            // A non-null Part is returned here even if it has no filename or zero size, because
            // this branch does not check either.
            return new PartBackedMultipartFile(fieldName, part);
        }

        MultipartFile parsedMultipartFile = resolveParsedMultipartForm(request).getFile(fieldName);
        if (parsedMultipartFile != null) {
            return parsedMultipartFile;
        }

        throw new IllegalArgumentException(fieldName + " is required");
    }

    private static MultipartFile resolveMultipartFile(HttpServletRequest request, String fieldName) {
        // Only requests already wrapped as `MultipartHttpServletRequest` can supply a file here;
        // plain servlet requests yield null.
        if (request instanceof MultipartHttpServletRequest) {
            return ((MultipartHttpServletRequest)request).getFile(fieldName);
        }
        return null;
    }

    private static Part resolvePart(HttpServletRequest request, String fieldName) {
        try {
            // Any exception, such as one raised for a request that is not multipart, is logged at
            // info level and turned into null, so callers simply try the next source.
            return request.getPart(fieldName);
        } catch (Exception exception) {
            FineLoggerFactory.getLogger().info(
                "Unable to resolve multipart part, fieldName={}, message={}",
                fieldName,
                exception.getMessage()
            );
            return null;
        }
    }

    private static ParsedMultipartForm resolveParsedMultipartForm(HttpServletRequest request) {
        // The cache makes later lookups reuse the first parse instead of reading the body again.
        Object cached = request.getAttribute(PARSED_FORM_ATTRIBUTE);
        if (cached instanceof ParsedMultipartForm) {
            return (ParsedMultipartForm)cached;
        }

        ParsedMultipartForm parsedMultipartForm = parseMultipartForm(request);
        // The shared empty form is cached too, so a request with no boundary is not examined
        // twice.
        request.setAttribute(PARSED_FORM_ATTRIBUTE, parsedMultipartForm);
        return parsedMultipartForm;
    }

    private static ParsedMultipartForm parseMultipartForm(HttpServletRequest request) {
        // Without a boundary parameter in Content-Type the body cannot be split, and an empty form
        // is returned rather than an error.
        String boundary = resolveBoundary(request.getContentType());
        if (!hasText(boundary)) {
            return ParsedMultipartForm.empty();
        }

        // The whole body is buffered in memory before parsing, and read failures surface as
        // `IllegalArgumentException`.
        try (InputStream inputStream = request.getInputStream()) {
            byte[] bodyBytes = readAllBytes(inputStream);
            return parseMultipartBody(
                bodyBytes,
                boundary,
                resolveCharset(request)
            );
        } catch (IOException exception) {
            throw new IllegalArgumentException("Failed to read multipart request body", exception);
        }
    }

    private static ParsedMultipartForm parseMultipartBody(byte[] bodyBytes, String boundary,
                                                          Charset requestCharset) {
        // ISO-8859-1 maps each byte to exactly one char, so an index found in `bodyText` is the
        // same offset in `bodyBytes`. File contents are then cut from the raw bytes unchanged.
        String bodyText = new String(bodyBytes, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int delimiterStart = bodyText.indexOf(delimiter);
        // Linked maps keep parts in body order; a repeated field name is overwritten, so the last
        // occurrence wins.
        Map<String, String> textFields = new LinkedHashMap<String, String>();
        Map<String, MultipartFile> files = new LinkedHashMap<String, MultipartFile>();

        while (delimiterStart >= 0) {
            // A delimiter followed directly by `--` is the closing delimiter and ends the loop.
            // For example, with boundary AB, the text `--AB--` stops here.
            int partStart = delimiterStart + delimiter.length();
            if (startsWith(bodyText, partStart, "--")) {
                break;
            }

            // The line break after a delimiter belongs to the delimiter line, so content starts
            // after it.
            partStart = skipLineBreak(bodyText, partStart);
            // With no further delimiter the last part is unterminated and is dropped instead of
            // being read to the end of the body.
            BoundaryMatch nextBoundary = findNextBoundary(bodyText, delimiter, partStart);
            if (nextBoundary == null) {
                break;
            }

            parsePart(
                bodyBytes,
                bodyText,
                partStart,
                nextBoundary.partEnd,
                requestCharset,
                textFields,
                files
            );
            // The next delimiter becomes the start of the following pass, so each delimiter is
            // both the end of one part and the start of the next.
            delimiterStart = nextBoundary.delimiterStart;
        }

        return new ParsedMultipartForm(textFields, files);
    }

    private static void parsePart(byte[] bodyBytes, String bodyText, int partStart, int partEnd,
                                  Charset requestCharset, Map<String, String> textFields,
                                  Map<String, MultipartFile> files) {
        // Headers end at the first blank line. CRLF CRLF is tried first, and separatorLength
        // records how many chars to skip before content.
        int headerEnd = bodyText.indexOf("\r\n\r\n", partStart);
        int headerSeparatorLength = 4;
        // A match at or past `partEnd` belongs to a later part and is rejected. The code then
        // retries with bare LF LF.
        if (headerEnd < 0 || headerEnd >= partEnd) {
            headerEnd = bodyText.indexOf("\n\n", partStart);
            headerSeparatorLength = 2;
        }
        // A part with no blank line inside its own range has no usable header block and is skipped
        // silently.
        if (headerEnd < 0 || headerEnd >= partEnd) {
            return;
        }

        Map<String, String> headers = parseHeaders(bodyText.substring(partStart, headerEnd));
        String disposition = headers.get("content-disposition");
        // A part without a non-blank `name` parameter in Content-Disposition cannot be keyed, so
        // it is ignored.
        String fieldName = resolveHeaderParameter(disposition, "name");
        if (!hasText(fieldName)) {
            return;
        }

        int contentStart = headerEnd + headerSeparatorLength;
        // This guards the byte copy. An empty part has `contentStart` equal to `partEnd` and
        // produces a zero-length array.
        if (contentStart > partEnd) {
            return;
        }
        // Content is copied from the raw bytes, not from `bodyText`, so binary file data is
        // preserved exactly.
        byte[] contentBytes = copyOfRange(bodyBytes, contentStart, partEnd);
        String originalFilename = resolveHeaderParameter(disposition, "filename");
        String contentType = headers.get("content-type");
        // The presence of a filename, not Content-Type, decides whether a part is a file or a text
        // field.
        if (hasText(originalFilename)) {
            files.put(fieldName, new InMemoryMultipartFile(fieldName, originalFilename, contentType, contentBytes));
            return;
        }

        // Text fields are decoded with the part's own charset when given, otherwise the request
        // charset, then trimmed.
        textFields.put(fieldName, new String(contentBytes, resolvePartCharset(contentType, requestCharset)).trim());
    }

    private static Map<String, String> parseHeaders(String headerText) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        // Lines may end with CRLF or LF. Lines with no colon, or a colon in first position, are
        // skipped.
        for (String headerLine : headerText.split("\\r?\\n")) {
            int separatorIndex = headerLine.indexOf(':');
            if (separatorIndex <= 0) {
                continue;
            }
            // Header names are lower-cased so lookups such as `content-disposition` match any
            // casing sent by the client.
            String headerName = headerLine.substring(0, separatorIndex).trim().toLowerCase(Locale.ROOT);
            String headerValue = headerLine.substring(separatorIndex + 1).trim();
            headers.put(headerName, headerValue);
        }
        return headers;
    }

    private static String resolveHeaderParameter(String headerValue, String parameterName) {
        if (!hasText(headerValue)) {
            return null;
        }
        for (String segment : headerValue.split(";")) {
            String trimmedSegment = segment.trim();
            String prefix = parameterName + "=";
            // Matching is done on whole trimmed segments, so looking up `name` does not match
            // `filename="a.png"`, which begins with `filename=`.
            if (trimmedSegment.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) {
                return stripQuotes(trimmedSegment.substring(prefix.length()).trim());
            }
        }
        return null;
    }

    private static String resolveBoundary(String contentType) {
        if (!hasText(contentType)) {
            return null;
        }
        for (String segment : contentType.split(";")) {
            String trimmedSegment = segment.trim();
            // A Content-Type like `multipart/form-data; boundary="xyz"` yields `xyz` after the
            // quotes are stripped.
            if (trimmedSegment.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                return stripQuotes(trimmedSegment.substring("boundary=".length()).trim());
            }
        }
        return null;
    }

    private static Charset resolvePartCharset(String contentType, Charset requestCharset) {
        if (hasText(contentType)) {
            for (String segment : contentType.split(";")) {
                String trimmedSegment = segment.trim();
                if (trimmedSegment.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    // `Charset.forName` throws for an unknown or malformed charset name, and that
                    // exception is not caught here.
                    return Charset.forName(stripQuotes(trimmedSegment.substring("charset=".length()).trim()));
                }
            }
        }
        return requestCharset;
    }

    private static String stripQuotes(String value) {
        if (!hasText(value)) {
            return value;
        }
        // Only a value wrapped in quotes at both ends is unwrapped. The length check keeps a lone
        // quote character from being cut into an invalid range.
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static int skipLineBreak(String text, int startIndex) {
        // CRLF is checked before LF so that a CRLF ending is skipped in full rather than leaving a
        // stray LF.
        if (startsWith(text, startIndex, "\r\n")) {
            return startIndex + 2;
        }
        if (startsWith(text, startIndex, "\n")) {
            return startIndex + 1;
        }
        return startIndex;
    }

    private static BoundaryMatch findNextBoundary(String bodyText, String delimiter, int searchStart) {
        // The line break before a delimiter is excluded from the part. For CRLF, `partEnd` is the
        // index of the CR and `delimiterStart` is two chars later, where `--` begins.
        int delimiterIndex = bodyText.indexOf("\r\n" + delimiter, searchStart);
        if (delimiterIndex >= 0) {
            return new BoundaryMatch(delimiterIndex + 2, delimiterIndex);
        }

        delimiterIndex = bodyText.indexOf("\n" + delimiter, searchStart);
        if (delimiterIndex >= 0) {
            return new BoundaryMatch(delimiterIndex + 1, delimiterIndex);
        }

        // The bare delimiter is the last resort. Here `partEnd` equals `delimiterStart`, so no
        // trailing line break is removed.
        delimiterIndex = bodyText.indexOf(delimiter, searchStart);
        if (delimiterIndex >= 0) {
            return new BoundaryMatch(delimiterIndex, delimiterIndex);
        }

        return null;
    }

    private static byte[] copyOfRange(byte[] source, int startInclusive, int endExclusive) {
        int length = endExclusive - startInclusive;
        byte[] copy = new byte[length];
        // The caller must pass `startInclusive <= endExclusive`. `parsePart` checks this before
        // calling.
        System.arraycopy(source, startInclusive, copy, 0, length);
        return copy;
    }

    private static boolean startsWith(String text, int startIndex, String prefix) {
        // The bounds check turns a negative or overrunning index into false instead of letting it
        // go to `String.startsWith`.
        return startIndex >= 0 && startIndex + prefix.length() <= text.length() && text.startsWith(prefix, startIndex);
    }

    private static Charset resolveCharset(HttpServletRequest request) {
        String characterEncoding = request.getCharacterEncoding();
        if (hasText(characterEncoding)) {
            // `Charset.forName` throws when the request names an unsupported encoding.
            return Charset.forName(characterEncoding);
        }
        return StandardCharsets.UTF_8;
    }

    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int length;
        // Reads in 4 KB chunks until end of stream (-1), so the whole stream is held in memory at
        // once.
        while ((length = inputStream.read(buffer)) >= 0) {
            outputStream.write(buffer, 0, length);
        }
        return outputStream.toByteArray();
    }

    private static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[4096];
        int length;
        while ((length = inputStream.read(buffer)) >= 0) {
            outputStream.write(buffer, 0, length);
        }
    }

    private static boolean hasText(String value) {
        // Null, empty and whitespace-only strings all count as missing.
        return value != null && !value.trim().isEmpty();
    }

    private static final class ParsedMultipartForm {
        /**
         * One shared empty instance is used for bodies that cannot be split; none of the shown
         * code modifies its maps.
         */
        private static final ParsedMultipartForm EMPTY =
            new ParsedMultipartForm(new LinkedHashMap<String, String>(), new LinkedHashMap<String, MultipartFile>());

        private final Map<String, String> textFields;
        private final Map<String, MultipartFile> files;

        private ParsedMultipartForm(Map<String, String> textFields, Map<String, MultipartFile> files) {
            this.textFields = textFields;
            this.files = files;
        }

        private static ParsedMultipartForm empty() {
            return EMPTY;
        }

        private String getTextField(String fieldName) {
            return textFields.get(fieldName);
        }

        private MultipartFile getFile(String fieldName) {
            return files.get(fieldName);
        }
    }

    /**
     * `delimiterStart` is where the next `--boundary` begins, and `partEnd` is the exclusive end
     * of the current part's content. The two differ by the length of the line break between them.
     */
    private static final class BoundaryMatch {
        private final int delimiterStart;
        private final int partEnd;

        private BoundaryMatch(int delimiterStart, int partEnd) {
            this.delimiterStart = delimiterStart;
            this.partEnd = partEnd;
        }
    }

    /**
     * Wraps a container Part without buffering it; every read goes back to the Part's own stream.
     */
    private static final class PartBackedMultipartFile implements MultipartFile {
        private final String fieldName;
        private final Part part;

        private PartBackedMultipartFile(String fieldName, Part part) {
            this.fieldName = fieldName;
            this.part = part;
        }

        @Override
        public String getName() {
            return fieldName;
        }

        @Override
        public String getOriginalFilename() {
            return part.getSubmittedFileName();
        }

        @Override
        public String getContentType() {
            return part.getContentType();
        }

        @Override
        public boolean isEmpty() {
            // Size zero or below counts as empty, including any negative size the container
            // reports.
            return part.getSize() <= 0L;
        }

        @Override
        public long getSize() {
            return part.getSize();
        }

        @Override
        public byte[] getBytes() throws IOException {
            // Each call opens a new stream from the Part and closes it after reading the whole
            // content.
            try (InputStream inputStream = getInputStream()) {
                return readAllBytes(inputStream);
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return part.getInputStream();
        }

        @Override
        public void transferTo(File file) throws IOException {
            // The file is created or overwritten, and both streams are closed even if the copy
            // fails.
            try (InputStream inputStream = getInputStream();
                 OutputStream outputStream = new FileOutputStream(file)) {
                copy(inputStream, outputStream);
            }
        }
    }

    /**
     * Holds a hand-parsed file part whose bytes were already copied out of the request body.
     */
    private static final class InMemoryMultipartFile implements MultipartFile {
        private final String fieldName;
        private final String originalFilename;
        private final String contentType;
        private final byte[] content;

        private InMemoryMultipartFile(String fieldName, String originalFilename, String contentType, byte[] content) {
            this.fieldName = fieldName;
            this.originalFilename = originalFilename;
            this.contentType = contentType;
            this.content = content;
        }

        @Override
        public String getName() {
            return fieldName;
        }

        @Override
        public String getOriginalFilename() {
            return originalFilename;
        }

        @Override
        public String getContentType() {
            return contentType;
        }

        @Override
        public boolean isEmpty() {
            return content.length == 0;
        }

        @Override
        public long getSize() {
            return content.length;
        }

        @Override
        public byte[] getBytes() {
            // Returns a new array, so callers cannot change the stored content through it.
            return copyOfRange(content, 0, content.length);
        }

        @Override
        public InputStream getInputStream() {
            // Each call returns a new stream over the same bytes, so the content can be read many
            // times.
            return new ByteArrayInputStream(content);
        }

        @Override
        public void transferTo(File file) throws IOException {
            try (OutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(content);
            }
        }
    }
}
