/*
 * Turns an uploaded knowledge file into plain or Markdown text, choosing a path by the lowercased
 * file extension. txt and md are decoded as UTF-8, docx goes through the Word-to-Markdown
 * converter, and pdf is parsed page by page with a nested text stripper. Both extract overloads
 * first read the whole stream into memory, capped at 10 MiB, and finish by removing control
 * characters, trimming and cutting the result to 200000 chars. For PDFs, positioned text pieces
 * are merged into lines by vertical position, headings are guessed from font size against the
 * page's median size, and a trailing "title pageNumber" footer line is dropped. Any other
 * extension yields "".
 */
package com.solberix.plugin.dora.agent.service.knowledge.file.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.convertor.word.WordToMarkdownConvertor;
import com.solberix.plugin.dora.agent.service.knowledge.file.KnowledgeFileTextExtractor;
import com.fr.cache.Attachment;
import com.fr.stable.StringUtils;
import com.fr.third.org.apache.commons.io.FilenameUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

@AutoBind
public class FineKnowledgeFileTextExtractor implements KnowledgeFileTextExtractor {

    private static final int BUFFER_SIZE = 4096;

    /**
     * 10 * 1024 * 1024 = 10485760 bytes; going past it aborts the read instead of truncating.
     */
    private static final int MAX_FILE_BYTES = 10 * 1024 * 1024;

    /**
     * Counted in chars after sanitizing and trimming, so the limit applies only to text that is
     * kept.
     */
    private static final int MAX_EXTRACTED_CHARS = 200000;

    private static final String TXT_EXTENSION = "txt";

    private static final String MD_EXTENSION = "md";

    private static final String DOCX_EXTENSION = "docx";

    private static final String PDF_EXTENSION = "pdf";

    /**
     * Used only by the docx branch of extract.
     */
    private final WordToMarkdownConvertor wordToMarkdownConvertor;

    /**
     * Looks the converter up from ConversationContext; the package-private constructor takes one
     * directly.
     */
    public FineKnowledgeFileTextExtractor() {
        this(ConversationContext.getBean(WordToMarkdownConvertor.class));
    }

    FineKnowledgeFileTextExtractor(WordToMarkdownConvertor wordToMarkdownConvertor) {
        this.wordToMarkdownConvertor = wordToMarkdownConvertor;
    }

    @Override
    public boolean supports(String fileName) {
        // Matching ignores case because resolveExtension lowercases, e.g. "Report.PDF" gives
        // "pdf".
        String extension = resolveExtension(fileName);
        return TXT_EXTENSION.equals(extension)
                || MD_EXTENSION.equals(extension)
                || DOCX_EXTENSION.equals(extension)
                || PDF_EXTENSION.equals(extension);
    }

    @Override
    public String extract(String fileName, InputStream inputStream) throws Exception {
        if (inputStream == null) {
            return "";
        }
        // The stream is read and size-checked before the extension is examined, so an oversized
        // file of an unsupported type still throws.
        byte[] bytes = readLimitedBytes(inputStream);
        if (bytes.length == 0) {
            return "";
        }
        String extension = resolveExtension(fileName);
        String content;
        if (TXT_EXTENSION.equals(extension) || MD_EXTENSION.equals(extension)) {
            // The text paths skip any parsing; a file of only whitespace becomes "" through
            // removeUtf8Bom.
            content = removeUtf8Bom(new String(bytes, StandardCharsets.UTF_8));
        } else if (DOCX_EXTENSION.equals(extension)) {
            content = wordToMarkdownConvertor.convertToString(new ByteArrayInputStream(bytes));
        } else if (PDF_EXTENSION.equals(extension)) {
            content = extractPdfMarkdown(fileName, bytes);
        } else {
            return "";
        }
        // The final output is capped here, whichever branch produced the content.
        return truncate(sanitizeExtractedText(content).trim());
    }

    @Override
    public String extract(Attachment attachment) throws Exception {
        if (attachment == null) {
            return "";
        }
        // try-with-resources closes the attachment's stream; the two-argument extract does not
        // close the stream it is given.
        try (InputStream inputStream = attachment.getInputStream()) {
            return extract(attachment.getFilename(), inputStream);
        }
    }

    private byte[] readLimitedBytes(InputStream inputStream) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int total = 0;
        int length;
        // The running total is checked before the bytes are written: exactly 10485760 bytes pass,
        // one more throws IllegalArgumentException and the partial buffer is discarded.
        while ((length = inputStream.read(buffer)) != -1) {
            total += length;
            if (total > MAX_FILE_BYTES) {
                throw new IllegalArgumentException("Knowledge file is too large");
            }
            output.write(buffer, 0, length);
        }
        return output.toByteArray();
    }

    private String extractPdfMarkdown(String fileName, byte[] bytes) throws Exception {
        try (PDDocument document = PDDocument.load(new ByteArrayInputStream(bytes))) {
            // Encrypted documents are rejected outright rather than returning partial or empty
            // text.
            if (document.isEncrypted()) {
                throw new IllegalArgumentException("Encrypted PDF is not supported");
            }
            List<String> footerTitles = resolvePdfFooterTitles(fileName, document);
            StringBuilder content = new StringBuilder();
            // A fresh stripper per page keeps segments and the body font size separate for each
            // page, and the 1-based counter is the number the footer check expects.
            for (int page = 1; page <= document.getNumberOfPages(); page++) {
                PdfMarkdownTextStripper stripper = new PdfMarkdownTextStripper();
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                // Called for its side effect: writeString fills the stripper's segments, and the
                // returned string is ignored in favour of toMarkdown.
                stripper.getText(document);
                String pageText = removePdfTitlePageFooter(stripper.toMarkdown(), footerTitles, page);
                if (StringUtils.isBlank(pageText)) {
                    continue;
                }
                // Non-blank pages are joined with a single newline; blank pages add nothing.
                if (content.length() > 0) {
                    content.append('\n');
                }
                content.append(pageText.trim());
            }
            return content.toString();
        }
    }

    /**
     * Footer candidates come from the file's base name and, when present, the PDF information
     * title.
     */
    private List<String> resolvePdfFooterTitles(String fileName, PDDocument document) {
        List<String> titles = new ArrayList<>();
        addPdfFooterTitle(titles, FilenameUtils.getBaseName(fileName));
        if (document.getDocumentInformation() != null) {
            addPdfFooterTitle(titles, document.getDocumentInformation().getTitle());
        }
        return titles;
    }

    /**
     * Adds the whitespace-normalized title and its base name without extension, skipping
     * duplicates; e.g. "Annual  Report.pdf" adds "Annual Report.pdf" and "Annual Report".
     */
    private void addPdfFooterTitle(List<String> titles, String title) {
        if (StringUtils.isBlank(title)) {
            return;
        }
        String normalizedTitle = normalizeWhitespace(title);
        if (!titles.contains(normalizedTitle)) {
            titles.add(normalizedTitle);
        }
        String baseTitle = FilenameUtils.getBaseName(normalizedTitle);
        if (StringUtils.isNotBlank(baseTitle) && !titles.contains(baseTitle)) {
            titles.add(baseTitle);
        }
    }

    /**
     * Drops the last non-blank line of a page when it is a "title pageNumber" footer.
     */
    private String removePdfTitlePageFooter(String pageText, List<String> footerTitles, int pageNumber) {
        if (StringUtils.isBlank(pageText) || footerTitles.isEmpty()) {
            return pageText;
        }
        // Line endings are unified first; the -1 limit keeps trailing empty lines so the scan
        // below sees them.
        String[] lines = pageText.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        int lastContentLine = lines.length - 1;
        while (lastContentLine >= 0 && StringUtils.isBlank(lines[lastContentLine])) {
            lastContentLine--;
        }
        // Only the last non-blank line is tested; a footer higher on the page is left alone.
        if (lastContentLine < 0 || !isPdfTitlePageFooter(lines[lastContentLine], footerTitles, pageNumber)) {
            return pageText;
        }
        StringBuilder builder = new StringBuilder();
        // Lines before the footer are rebuilt; blank lines after it are dropped along with it.
        for (int i = 0; i < lastContentLine; i++) {
            if (i > 0) {
                builder.append('\n');
            }
            builder.append(lines[i]);
        }
        return builder.toString();
    }

    private boolean isPdfTitlePageFooter(String line, List<String> footerTitles, int pageNumber) {
        // A leading Markdown heading marker is removed because toMarkdown may have turned a large
        // footer into a heading, e.g. "## Annual Report 3" on page 3 matches the title "Annual
        // Report".
        String normalizedLine = normalizeWhitespace(line).replaceFirst("^#{1,6}\\s+", "");
        for (String title : footerTitles) {
            // Exact match on "title space number" only; any extra text on the line keeps it.
            if (normalizedLine.equals(title + " " + pageNumber)) {
                return true;
            }
        }
        return false;
    }

    private String normalizeWhitespace(String value) {
        // null becomes "", so callers never need a null check.
        return value == null ? "" : value.trim().replaceAll("\\s+", " ");
    }

    private String resolveExtension(String fileName) {
        // A blank or null name gives "", which matches no supported type.
        if (StringUtils.isBlank(fileName)) {
            return "";
        }
        return FilenameUtils.getExtension(fileName).toLowerCase(Locale.ROOT);
    }

    private String removeUtf8Bom(String text) {
        if (StringUtils.isBlank(text)) {
            return "";
        }
        // After UTF-8 decoding the byte order mark is the single char U+FEFF at index 0.
        return text.charAt(0) == '\ufeff' ? text.substring(1) : text;
    }

    private String sanitizeExtractedText(String text) {
        if (text == null) {
            return "";
        }
        // Removes every Unicode control character except carriage return, line feed and tab, which
        // carry layout.
        return text.replaceAll("[\\p{Cc}&&[^\\r\\n\\t]]", "");
    }

    private String truncate(String text) {
        // Blank text is returned unchanged.
        if (StringUtils.isBlank(text) || text.length() <= MAX_EXTRACTED_CHARS) {
            return text;
        }
        return text.substring(0, MAX_EXTRACTED_CHARS);
    }

    /**
     * Collects every text piece the PDFBox stripper emits with its position, font size and a bold
     * guess, then rebuilds lines and renders them as Markdown paragraphs, lists and headings.
     */
    private static class PdfMarkdownTextStripper extends PDFTextStripper {

        /**
         * Pieces whose adjusted y differs by at most 2 points from the line's y are treated as one
         * line.
         */
        private static final float SAME_LINE_Y_TOLERANCE = 2F;

        /**
         * Filled across a getText run; each instance is used for a single page.
         */
        private final List<PdfTextSegment> segments = new ArrayList<>();

        private PdfMarkdownTextStripper() throws IOException {
            // Position sorting makes pieces arrive top to bottom, left to right, which
            // mergeSegments relies on because it compares each piece only with the current line.
            setSortByPosition(true);
        }

        @Override
        protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
            // Whitespace-only runs and runs without positions are skipped so they cannot start
            // empty lines.
            if (StringUtils.isBlank(text) || textPositions == null || textPositions.isEmpty()) {
                return;
            }
            PdfTextSegment segment = PdfTextSegment.from(text, textPositions);
            if (!StringUtils.isBlank(segment.getText())) {
                segments.add(segment);
            }
        }

        private String toMarkdown() {
            List<PdfTextLine> lines = mergeSegments();
            if (lines.isEmpty()) {
                return "";
            }
            // Computed once per page, so heading levels are relative to that page's own text.
            float bodyFontSize = resolveBodyFontSize(lines);
            StringBuilder content = new StringBuilder();
            for (PdfTextLine line : lines) {
                String markdownLine = toMarkdownLine(line, bodyFontSize);
                if (StringUtils.isBlank(markdownLine)) {
                    continue;
                }
                if (content.length() > 0) {
                    content.append('\n');
                }
                content.append(markdownLine);
            }
            return content.toString();
        }

        private List<PdfTextLine> mergeSegments() {
            List<PdfTextLine> lines = new ArrayList<>();
            PdfTextLine currentLine = null;
            for (PdfTextSegment segment : segments) {
                // A piece that does not fit the current line starts a new one, even if it matches
                // an earlier line's y.
                if (currentLine == null || !currentLine.isSameLine(segment)) {
                    currentLine = new PdfTextLine(segment);
                    lines.add(currentLine);
                } else {
                    currentLine.append(segment);
                }
            }
            return lines;
        }

        /**
         * Uses the median line font size as the body text size.
         */
        private float resolveBodyFontSize(List<PdfTextLine> lines) {
            List<Float> fontSizes = new ArrayList<>();
            for (PdfTextLine line : lines) {
                if (StringUtils.isNotBlank(line.getText()) && line.getFontSize() > 0) {
                    fontSizes.add(line.getFontSize());
                }
            }
            if (fontSizes.isEmpty()) {
                return 0F;
            }
            Collections.sort(fontSizes);
            // Takes the lower median: sizes [10, 10, 12, 18] give index (4 - 1) / 2 = 1, so 10.
            return fontSizes.get((fontSizes.size() - 1) / 2);
        }

        private String toMarkdownLine(PdfTextLine line, float bodyFontSize) {
            String text = normalizePdfLine(line.getText());
            if (StringUtils.isBlank(text)) {
                return "";
            }
            // List detection runs before heading detection, so a list item never becomes a
            // heading.
            String listText = toMarkdownListLine(text);
            if (listText != null) {
                return listText;
            }
            int headingLevel = resolveHeadingLevel(line, bodyFontSize, text);
            if (headingLevel > 0) {
                return repeat('#', headingLevel) + " " + text;
            }
            return text;
        }

        private String toMarkdownListLine(String text) {
            // A leading bullet glyph becomes a Markdown dash, e.g. "• item" turns into "- item".
            if (text.matches("^[\\u2022\\u25CF\\u25AA\\u25E6]\\s+.*")) {
                return "- " + text.substring(1).trim();
            }
            // Lines already starting with "-", "*", "1." or "2)" followed by whitespace are kept
            // as they are.
            if (text.matches("^[-*]\\s+.*") || text.matches("^\\d+[\\.)]\\s+.*")) {
                return text;
            }
            return null;
        }

        private int resolveHeadingLevel(PdfTextLine line, float bodyFontSize, String text) {
            if (!isHeadingCandidate(text) || bodyFontSize <= 0) {
                return 0;
            }
            float fontSize = line.getFontSize();
            // With a body size of 10: size 14 gives level 1, size 12.5 gives level 2, a bold line
            // of size 11 gives level 3, and a non-bold line of size 11 stays plain text.
            if (fontSize >= bodyFontSize + 4F || fontSize >= bodyFontSize * 1.45F) {
                return 1;
            }
            if (fontSize >= bodyFontSize + 2F || fontSize >= bodyFontSize * 1.25F) {
                return 2;
            }
            if (line.isBold() && fontSize >= bodyFontSize + 1F) {
                return 3;
            }
            return 0;
        }

        /**
         * Headings must be at most 120 chars, must not end with a period or full-width stop, and
         * must not look like a numbered item.
         */
        private boolean isHeadingCandidate(String text) {
            return text.length() <= 120
                    && !text.endsWith(".")
                    && !text.endsWith("。")
                    && !text.matches("^\\d+[\\.)]\\s+.*");
        }

        private String repeat(char value, int count) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < count; i++) {
                builder.append(value);
            }
            return builder.toString();
        }

        /**
         * Non-breaking spaces become plain spaces before runs of whitespace are collapsed.
         */
        private static String normalizePdfLine(String text) {
            return text == null ? "" : text.replace('\u00A0', ' ').trim().replaceAll("\\s+", " ");
        }

        private static class PdfTextSegment {

            private final String text;

            private final float x;

            private final float y;

            private final float endX;

            private final float fontSize;

            private final boolean bold;

            private PdfTextSegment(String text, float x, float y, float endX, float fontSize, boolean bold) {
                this.text = text;
                this.x = x;
                this.y = y;
                this.endX = endX;
                this.fontSize = fontSize;
                this.bold = bold;
            }

            private static PdfTextSegment from(String text, List<TextPosition> textPositions) {
                // x starts at Float.MAX_VALUE so Math.min picks the first real value; if every
                // position is null it falls back to 0.
                float x = Float.MAX_VALUE;
                float y = 0F;
                float endX = 0F;
                float fontSize = 0F;
                boolean bold = false;
                for (TextPosition position : textPositions) {
                    if (position == null) {
                        continue;
                    }
                    x = Math.min(x, position.getXDirAdj());
                    // The piece takes the largest adjusted y, the rightmost end and the largest
                    // font size of its glyphs.
                    y = Math.max(y, position.getYDirAdj());
                    endX = Math.max(endX, position.getXDirAdj() + position.getWidthDirAdj());
                    fontSize = Math.max(fontSize, position.getFontSizeInPt());
                    bold = bold || isBold(position);
                }
                if (x == Float.MAX_VALUE) {
                    x = 0F;
                }
                return new PdfTextSegment(text, x, y, endX, fontSize, bold);
            }

            /**
             * Boldness is guessed from the font name containing "bold", "black" or "heavy".
             */
            private static boolean isBold(TextPosition position) {
                if (position.getFont() == null || StringUtils.isBlank(position.getFont().getName())) {
                    return false;
                }
                String fontName = position.getFont().getName().toLowerCase(Locale.ROOT);
                return fontName.contains("bold") || fontName.contains("black") || fontName.contains("heavy");
            }

            private String getText() {
                return text;
            }
        }

        /**
         * Its y is fixed by the first piece, while the right edge, font size and bold flag grow as
         * pieces are appended.
         */
        private static class PdfTextLine {

            private final StringBuilder text = new StringBuilder();

            private float y;

            private float endX;

            private float fontSize;

            private boolean bold;

            private PdfTextLine(PdfTextSegment segment) {
                this.y = segment.y;
                append(segment);
            }

            private boolean isSameLine(PdfTextSegment segment) {
                // The comparison always uses the first piece's y, so slow drift across many pieces
                // can still split a line.
                return Math.abs(y - segment.y) <= SAME_LINE_Y_TOLERANCE;
            }

            private void append(PdfTextSegment segment) {
                // A space is inserted only when the gap exceeds 1 point and the text does not
                // already end in whitespace; e.g. endX 100 and next x 103 gives a space.
                if (text.length() > 0
                        && segment.x - endX > 1F
                        && !Character.isWhitespace(text.charAt(text.length() - 1))) {
                    text.append(' ');
                }
                text.append(segment.text);
                endX = Math.max(endX, segment.endX);
                fontSize = Math.max(fontSize, segment.fontSize);
                bold = bold || segment.bold;
            }

            private String getText() {
                return text.toString();
            }

            private float getFontSize() {
                return fontSize;
            }

            private boolean isBold() {
                return bold;
            }
        }
    }
}
