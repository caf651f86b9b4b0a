/*
 * Reads a .docx stream with Apache POI and writes Markdown text in UTF-8. convert walks the
 * top-level body elements in order. Paragraphs become headings, list items or plain text. Tables
 * become pipe tables whose first row is the header. Other element types are skipped.
 * convertToString runs convert into an in-memory buffer and decodes the result.
 */
package com.solberix.plugin.conversation.convertor.word;

import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.log.FineLoggerFactory;
import com.fr.third.v2.org.apache.poi.xwpf.usermodel.IBodyElement;
import com.fr.third.v2.org.apache.poi.xwpf.usermodel.XWPFDocument;
import com.fr.third.v2.org.apache.poi.xwpf.usermodel.XWPFParagraph;
import com.fr.third.v2.org.apache.poi.xwpf.usermodel.XWPFRun;
import com.fr.third.v2.org.apache.poi.xwpf.usermodel.XWPFTable;
import com.fr.third.v2.org.apache.poi.xwpf.usermodel.XWPFTableCell;
import com.fr.third.v2.org.apache.poi.xwpf.usermodel.XWPFTableRow;
import com.fr.third.v2.org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 使用Apache POI实现 Word到Markdown的转换
 */
@AutoBind
public class WordToMarkdownConvertorImpl implements WordToMarkdownConvertor {

    @Override
    public void convert(InputStream wordInputStream, OutputStream markDownOutputStream) throws Exception {
        // Closing the writer flushes the buffered text and also closes markDownOutputStream.
        try (XWPFDocument document = new XWPFDocument(wordInputStream);
             OutputStreamWriter writer = new OutputStreamWriter(markDownOutputStream, StandardCharsets.UTF_8)) {

            // 遍历文档的每个元素
            for (IBodyElement element : document.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    handleParagraph((XWPFParagraph) element, writer);
                } else if (element instanceof XWPFTable) {
                    handleTable((XWPFTable) element, writer);
                }
            }
        }
    }

    @Override
    public String convertToString(InputStream wordInputStream) throws Exception {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            convert(wordInputStream, outputStream);
            // Decoding is safe here only because convert has already closed and flushed its writer
            // when it returns.
            return outputStream.toString("UTF-8");
        }
    }

    private static void handleParagraph(XWPFParagraph para, Writer writer) throws IOException {
        if (para == null) {
            return;
        }

        // A runtime failure in one paragraph is logged and skipped so the rest of the document
        // still converts. I/O errors still propagate.
        try {
            writeParagraph(para, writer);
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error("Skip word paragraph because conversion failed", e);
        }
    }

    private static void writeParagraph(XWPFParagraph para, Writer writer) throws IOException {
        int headingLevel = getHeadingLevel(para);
        String textWithStyle = getParagraphTextWithStyle(para).trim();

        // A heading with empty text falls through to the list and plain-text checks. For level 3,
        // three '\0' characters become "###", giving "### Title".
        if (headingLevel > 0 && !textWithStyle.isEmpty()) {
            String prefix = new String(new char[headingLevel]).replace("\0", "#");
            writer.write(prefix + " " + textWithStyle + "\n\n");
            return;
        }

        if (para.getNumID() != null) {
            BigInteger numIlvl = para.getNumIlvl();
            // A null or negative level is treated as 0. For example, level 2 gives "\t\t- item".
            // List items end with one newline so consecutive items form a single list.
            int level = numIlvl == null ? 0 : Math.max(numIlvl.intValue(), 0);
            for (int i = 0; i < level; i++) {
                writer.write("\t");
            }
            writer.write("- " + textWithStyle + "\n");
            return;
        }

        // Empty non-list paragraphs produce no output.
        if (!textWithStyle.isEmpty()) {
            writer.write(textWithStyle + "\n\n");
        }
    }

    private static String getParagraphTextWithStyle(XWPFParagraph para) {
        if (para == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        List<XWPFRun> runs = para.getRuns();
        if (runs == null) {
            return "";
        }
        for (XWPFRun run : runs) {
            if (run == null) {
                continue;
            }
            String text = run.text();
            if (text != null && !text.isEmpty()) {
                // Bold is wrapped first and italic second. A bold italic run "x" therefore becomes
                // "***x***".
                if (run.isBold()) {
                    text = "**" + text + "**";
                }
                if (run.isItalic()) {
                    text = "*" + text + "*";
                }
                sb.append(text);
            }
        }
        return sb.toString();
    }

    private static void handleTable(XWPFTable table, Writer writer) throws IOException {
        // Markdown表格语法
        writer.write("\n");

        // Treats the first row as the header. The separator row gets one "| - " per cell in that
        // row, so three cells give "| - | - | - |".
        boolean firstRow = true;
        for (XWPFTableRow row : table.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                // All paragraphs in the cell are joined with spaces so the cell stays on one
                // Markdown line.
                String cellText = cell.getParagraphs().stream()
                        .map(WordToMarkdownConvertorImpl::getParagraphTextWithStyle)
                        .collect(Collectors.joining(" ")).trim();
                writer.write("| " + cellText + " ");
            }
            writer.write("|\n");

            // 首行后添加表头分隔行
            if (firstRow) {
                for (int i = 0; i < row.getTableCells().size(); i++) {
                    writer.write("| - ");
                }
                writer.write("|\n");
                firstRow = false;
            }
        }
        writer.write("\n");
    }

    /**
     * POI解析Word段落的标题层级
     * 支持样式ID（如Heading1）和大纲层级（如w:outlineLvl）两种格式
     */
    private static int getHeadingLevel(XWPFParagraph para) {
        // 方式1：通过样式ID判断（兼容标准Word标题样式）
        String styleId = para.getStyle();
        if (styleId != null) {
            // The whole style ID must match. "Heading2" gives 2, and a bare "3" gives 3. Any other
            // style falls through to the outline-level check.
            if (styleId.matches("Heading[1-6]")) {
                return Integer.parseInt(styleId.substring("Heading".length()));
            } else if (styleId.matches("[1-6]")) {
                return Integer.parseInt(styleId);
            }
        }

        if (para.getCTP() == null) {
            return 0;
        }
        // 方式2：通过段落的大纲级别（w:outlineLvl）判断
        CTPPr pPr = para.getCTP().getPPr();
        if (pPr != null && pPr.isSetOutlineLvl() && pPr.getOutlineLvl() != null && pPr.getOutlineLvl().getVal() != null) {
            int outlineLvl = pPr.getOutlineLvl().getVal().intValue();
            // Outline levels 0 to 5 map to heading levels 1 to 6. Any other value means a
            // non-heading paragraph.
            if (outlineLvl >= 0 && outlineLvl <= 5) {
                return outlineLvl + 1; // 大纲级别0=一级标题，1=二级，依此类推
            }
        }

        return 0; // 非标题段落
    }
}
