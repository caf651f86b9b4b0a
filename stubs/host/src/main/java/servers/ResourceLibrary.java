package servers;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the agent core server's resource library conversions behind
 * FineAgentCoreBridgeConnector (/v1/agent/internal/library/...): thumbnails, a readable text form,
 * previews (PDF, slide images, a zip of them, a slides outline) with their cache, and the agents'
 * working copies of library files. There is no office engine here: the text of a document (plain
 * text, or the paragraphs of a docx, the slides of a pptx, the strings of an xlsx) is laid out on
 * plain pages, one a slide, so what is shown is built from the file sent.
 */
final class ResourceLibrary {

    private static final int LINES_PER_PAGE = 30;

    /** Converted previews by "cache key|format|page". */
    private final Map<String, Preview> cache = new ConcurrentHashMap<>();

    /** Working copies by "fileId/sessionId". */
    private final Map<String, WorkingCopy> workingCopies = new ConcurrentHashMap<>();

    private static final class Preview {
        final byte[] bytes;
        final String contentType;
        final String fileName;

        Preview(byte[] bytes, String contentType, String fileName) {
            this.bytes = bytes;
            this.contentType = contentType;
            this.fileName = fileName;
        }
    }

    private static final class WorkingCopy {
        String fileId;
        String sessionId;
        String fileName;
        String contentType;
        int revision;
        byte[] bytes;
    }

    /** Answers one call; the path is what follows /v1/agent/internal/library/. */
    void handle(HttpExchange exchange, String path) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> form = new HashMap<>();
        byte[] file = null;
        if (contentType != null && contentType.contains("boundary=")) {
            Map<String, byte[]> parts = AgentCoreServer.multipart(body,
                    contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()));
            parts.forEach((name, value) -> form.put(name, new String(value, StandardCharsets.UTF_8)));
            file = parts.get("file");
        } else if (body.length > 0 && body[0] == '{') {
            JSON.parseObject(new String(body, StandardCharsets.UTF_8)).forEach((name, value) ->
                    form.put(name, value == null ? null : String.valueOf(value)));
        }
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String fileName = form.get("fileName");
        switch (path) {
            case "thumbnail":
                thumbnail(exchange, fileName, form.get("contentType"), file,
                        Integer.parseInt(form.getOrDefault("targetWidth", "600")),
                        Integer.parseInt(form.getOrDefault("targetHeight", "400")));
                return;
            case "readable":
                String text = text(fileName, file);
                Http.json(exchange, 200, JSONObject.of("data", JSONObject.of("fileName", baseName(fileName) + ".md",
                        "contentType", "text/markdown", "content", text, "sourceContentType", form.get("contentType"))));
                return;
            case "preview":
                send(exchange, convert(form.get("previewCacheKey"), fileName, file, form.get("format"), form.get("page")));
                return;
            case "preview/cache/stream":
                Preview cached = cache.get(form.get("previewCacheKey") + "|" + format(form.get("format")) + "|" + page(form.get("page")));
                if (cached == null) {
                    Http.json(exchange, 404, JSONObject.of("detail", "preview not cached"));
                } else {
                    send(exchange, cached);
                }
                return;
            case "preview/cache/clear":
                cache.keySet().removeIf(key -> key.startsWith(form.get("previewCachePrefix")));
                Http.json(exchange, 200, JSONObject.of("data", JSONObject.of("cleared", true)));
                return;
            case "preview/cache/promote":
                // The previews made of the session's working copy become the library file's previews.
                String sessionPrefix = "session/" + form.get("sessionId") + "/" + form.get("fileId") + "|";
                String libraryKey = "library/" + form.get("fileId") + "/" + form.get("revision");
                new HashMap<>(cache).forEach((key, preview) -> {
                    if (key.startsWith(sessionPrefix)) {
                        cache.put(libraryKey + key.substring(sessionPrefix.length() - 1), preview);
                    }
                });
                Http.json(exchange, 200, JSONObject.of("data", JSONObject.of("promoted", true)));
                return;
            case "working/copy/sync":
                WorkingCopy copy = new WorkingCopy();
                copy.fileId = form.get("fileId");
                copy.sessionId = form.get("sessionId");
                copy.fileName = fileName;
                copy.contentType = form.get("contentType");
                copy.revision = Integer.parseInt(form.getOrDefault("revision", "1"));
                copy.bytes = file == null ? new byte[0] : file;
                workingCopies.put(copy.fileId + "/" + copy.sessionId, copy);
                cache.keySet().removeIf(key -> key.startsWith("session/" + copy.sessionId + "/" + copy.fileId + "|"));
                JSONObject data = JSONObject.of("fileId", copy.fileId, "sessionId", copy.sessionId, "fileName", copy.fileName,
                        "contentType", copy.contentType, "workingCopyDir", dir(copy), "workingCopyPath", dir(copy) + "/" + copy.fileName);
                data.put("checksum", checksum(copy.bytes));
                data.put("dirty", false);
                Http.json(exchange, 200, JSONObject.of("data", data));
                return;
            case "working/copy/file":
            case "working/copy/preview":
                WorkingCopy held = workingCopies.get(form.get("fileId") + "/" + form.get("sessionId"));
                if (held == null) {
                    Http.json(exchange, 404, JSONObject.of("detail", "no working copy"));
                } else if (path.endsWith("preview")) {
                    send(exchange, convert("session/" + held.sessionId + "/" + held.fileId, held.fileName, held.bytes,
                            form.get("format"), form.get("page")));
                } else {
                    exchange.getResponseHeaders().set("X-Working-Copy-Dir", dir(held));
                    exchange.getResponseHeaders().set("X-Working-Copy-Path", dir(held) + "/" + held.fileName);
                    exchange.getResponseHeaders().set("X-Working-Copy-Checksum", checksum(held.bytes));
                    exchange.getResponseHeaders().set("X-Working-Copy-Dirty", "false");
                    send(exchange, new Preview(held.bytes, held.contentType == null ? "application/octet-stream"
                            : held.contentType, held.fileName));
                }
                return;
            default:
                Http.json(exchange, 404, JSONObject.of("detail", "no such path: " + path));
        }
    }

    private static String dir(WorkingCopy copy) {
        return "/mnt/user-data/workspace/library/" + copy.fileId;
    }

    /** An image is scaled down; another file is shown by its first page; a file with no text gets 204. */
    private static void thumbnail(HttpExchange exchange, String fileName, String contentType, byte[] file,
                                  int width, int height) throws IOException {
        BufferedImage source = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
        BufferedImage image;
        if (source != null) {
            double scale = Math.min(1.0, Math.min((double) width / source.getWidth(), (double) height / source.getHeight()));
            image = new BufferedImage(Math.max(1, (int) (source.getWidth() * scale)),
                    Math.max(1, (int) (source.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, image.getWidth(), image.getHeight(), null);
            graphics.dispose();
        } else {
            List<List<String>> pages = pages(fileName, file);
            if (pages.isEmpty()) {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            image = render(pages.get(0), width, height);
        }
        send(exchange, new Preview(png(image), "image/png", baseName(fileName) + ".thumbnail.png"));
    }

    /** Converts the file to the asked format and keeps it under the cache key, when one is sent. */
    private Preview convert(String cacheKey, String fileName, byte[] file, String format, String pageText) throws IOException {
        List<List<String>> pages = pages(fileName, file);
        if (pages.isEmpty()) {
            pages.add(List.of(String.valueOf(fileName)));
        }
        String kind = format(format);
        int page = Math.min(Math.max(1, page(pageText)), pages.size());
        Preview preview;
        if ("slide_image".equals(kind)) {
            preview = new Preview(png(render(pages.get(page - 1), 960, 540)), "image/png",
                    baseName(fileName) + "-slide-" + page + ".png");
        } else if ("slide_images_zip".equals(kind)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (int i = 0; i < pages.size(); i++) {
                    zip.putNextEntry(new ZipEntry("slide-" + (i + 1) + ".png"));
                    zip.write(png(render(pages.get(i), 960, 540)));
                    zip.closeEntry();
                }
            }
            preview = new Preview(bytes.toByteArray(), "application/zip", baseName(fileName) + "-slides.zip");
        } else if ("slides_preview".equals(kind)) {
            JSONArray slides = new JSONArray();
            for (int i = 0; i < pages.size(); i++) {
                slides.add(JSONObject.of("index", i + 1, "texts", pages.get(i)));
            }
            preview = new Preview(JSONObject.of("slides", slides, "slide_count", pages.size()).toJSONString()
                    .getBytes(StandardCharsets.UTF_8), "application/json", baseName(fileName) + "-slides.json");
        } else {
            preview = new Preview(pdf(pages), "application/pdf", baseName(fileName) + ".pdf");
        }
        if (cacheKey != null && !cacheKey.isEmpty()) {
            cache.put(cacheKey + "|" + kind + "|" + page(pageText), preview);
        }
        return preview;
    }

    private static String format(String format) {
        return format == null || format.isEmpty() ? "pdf" : format;
    }

    private static int page(String page) {
        return page == null || page.isEmpty() || "null".equals(page) ? 1 : Integer.parseInt(page);
    }

    private static void send(HttpExchange exchange, Preview preview) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", preview.contentType);
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''"
                + URLEncoder.encode(preview.fileName, StandardCharsets.UTF_8).replace("+", "%20"));
        exchange.sendResponseHeaders(200, preview.bytes.length == 0 ? -1 : preview.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(preview.bytes);
        }
    }

    /** The text of the file: the paragraphs of an office file, or the file read as UTF-8. */
    static String text(String fileName, byte[] file) throws IOException {
        StringBuilder text = new StringBuilder();
        for (List<String> page : pages(fileName, file)) {
            text.append(String.join("\n", page)).append("\n\n");
        }
        return text.toString().trim();
    }

    /** The file's text laid out on pages: a pptx gives one a slide, other files 30 lines a page. */
    private static List<List<String>> pages(String fileName, byte[] file) throws IOException {
        List<List<String>> pages = new ArrayList<>();
        if (file == null || file.length == 0) {
            return pages;
        }
        List<String> lines = new ArrayList<>();
        if (file.length > 3 && file[0] == 'P' && file[1] == 'K') {
            Map<String, String> xml = new TreeMap<>((a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    String name = entry.getName();
                    if (name.equals("word/document.xml") || name.equals("xl/sharedStrings.xml")
                            || name.matches("ppt/slides/slide\\d+\\.xml")) {
                        xml.put(name, new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
            for (Map.Entry<String, String> entry : xml.entrySet()) {
                List<String> paragraphs = paragraphs(entry.getValue());
                if (entry.getKey().startsWith("ppt/")) {
                    pages.add(paragraphs);
                } else {
                    lines.addAll(paragraphs);
                }
            }
        } else if (!isBinary(file)) {
            lines.addAll(List.of(new String(file, StandardCharsets.UTF_8).split("\r?\n")));
        }
        for (int i = 0; i < lines.size(); i += LINES_PER_PAGE) {
            pages.add(new ArrayList<>(lines.subList(i, Math.min(lines.size(), i + LINES_PER_PAGE))));
        }
        return pages;
    }

    private static List<String> paragraphs(String xml) {
        List<String> paragraphs = new ArrayList<>();
        for (String paragraph : xml.split("</w:p>|</a:p>|</si>")) {
            String text = paragraph.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&").trim();
            if (!text.isEmpty()) {
                paragraphs.add(text);
            }
        }
        return paragraphs;
    }

    private static boolean isBinary(byte[] file) {
        for (int i = 0; i < Math.min(file.length, 4096); i++) {
            if (file[i] == 0) {
                return true;
            }
        }
        return false;
    }

    private static BufferedImage render(List<String> lines, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.BLACK);
        int size = Math.max(8, height / 28);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
        int y = size * 2;
        for (String line : lines) {
            if (y > height - size) {
                break;
            }
            graphics.drawString(line, size, y);
            y += size + size / 2;
        }
        graphics.dispose();
        return image;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A plain PDF, one page a page of text, in Helvetica (characters outside Latin-1 show as "?"). */
    private static byte[] pdf(List<List<String>> pages) {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null);
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        StringBuilder kids = new StringBuilder();
        for (List<String> page : pages) {
            StringBuilder content = new StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL\n");
            for (String line : page) {
                StringBuilder escaped = new StringBuilder();
                for (char c : line.toCharArray()) {
                    escaped.append(c > 255 ? "?" : c == '(' || c == ')' || c == '\\' ? "\\" + c : String.valueOf(c));
                }
                content.append('(').append(escaped).append(") Tj T*\n");
            }
            content.append("ET");
            objects.add("<< /Length " + content.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n"
                    + content + "\nendstream");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> "
                    + "/Contents " + objects.size() + " 0 R >>");
            kids.append(objects.size()).append(" 0 R ");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String checksum(byte[] bytes) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String baseName(String fileName) {
        String name = fileName == null || fileName.isEmpty() ? "resource-file" : fileName;
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
