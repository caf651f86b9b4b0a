/*
 * Converts a Markdown string into a PDF in two stages. flexmark parses the Markdown, with table
 * support, and renders it to an HTML body. That body is wrapped in a complete XHTML page whose
 * embedded CSS sets page size, fonts, tables, code blocks and list bullets. openhtmltopdf then
 * lays the page out and writes the PDF to the caller's stream. The registeredFonts map is shared
 * state: each conversion reads it twice, once to build the CSS font list for code and once to
 * embed the fonts in the renderer. A font registered between conversions therefore applies to the
 * next call.
 */
package com.solberix.plugin.conversation.convertor.markdown;

import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.common.util.Strings;
import com.fr.log.FineLoggerFactory;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

@AutoBind
public class MarkdownToPdfConvertorImpl implements MarkdownToPdfConvertor {
    /**
     * These names are both the keys in registeredFonts and the CSS font-family values in the
     * stylesheet, so they must stay identical for the fonts to be embedded. Medium is used for h1
     * to h6 and Normal for body text.
     */
    public static final String DEFAULT_FONT_MEDIUM = "SourceHanSansCN-Medium"; // 这是本地插件目录下的字体文件,字重粗
    public static final String DEFAULT_FONT_NORMAL = "SourceHanSansCN-Normal"; // 同上，字重轻

    /**
     * Maps a font family name to a supplier of its font bytes. It is a concurrent map so fonts can
     * be registered while another thread runs a conversion.
     */
    private final Map<String, Supplier<InputStream>> registeredFonts = new ConcurrentHashMap<>();

    {
        // Each new instance registers the two bundled fonts. Each lambda opens a fresh classpath
        // stream on every get call, as the interface contract requires. Any exception is logged
        // and construction still completes.
        try {
            registerFont(DEFAULT_FONT_MEDIUM, () -> MarkdownToPdfConvertorImpl.class.getClassLoader().getResourceAsStream("com/solberix/plugin/fonts/SourceHanSansCN-Medium.ttf"));
            registerFont(DEFAULT_FONT_NORMAL, () -> MarkdownToPdfConvertorImpl.class.getClassLoader().getResourceAsStream("com/solberix/plugin/fonts/SourceHanSansCN-Normal.ttf"));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "register font error");
        }
    }

    @Override
    public void convert(String markdownString, OutputStream pdfOutputStream) throws Exception {
        // 先将Markdown转换为HTML，再渲染为PDF
        String html = markdownToHtml(markdownString);
        htmlToPdf(html, pdfOutputStream);
    }

    /**
     * The parser and renderer are rebuilt on every call. Both need TablesExtension: the parser to
     * recognise pipe tables, and the renderer to emit them as table elements.
     */
    private String markdownToHtml(String markdownString) {
        Parser parser = Parser.builder()
                .extensions(Collections.singletonList(TablesExtension.create())).build();
        HtmlRenderer renderer = HtmlRenderer.builder()
                .extensions(Collections.singletonList(TablesExtension.create())).build();


        // 解析Markdown
        Node document = parser.parse(markdownString);

        // 渲染HTML
        String bodyHtml = renderer.render(document);

        // 包装完整的HTML文档
        String fullHtml = "<!DOCTYPE html>\n" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "<head>\n" +
                "  <meta charset=\"UTF-8\" />\n" +
                "  <style>\n" +
                "    @page {\n" +
                "      size: 210mm 297mm;\n" +
                "      margin: 20mm;\n" +
                "    }\n" +
                "    html, body {\n" +
                "      height: auto;\n" +
                "      font-size: 12pt;\n" +
                "      line-height: 1.2;\n" +
                "    }\n" +
                "    * {\n" +
                "      page-break-before: auto;\n" +
                "      page-break-after: auto;\n" +
                "      page-break-inside: avoid;\n" +
                "    }\n" +
                "    body { font-family: " + DEFAULT_FONT_NORMAL + "; }\n" +
                "    table {\n" +
                "      border-collapse: collapse;\n" +
                "      width: 100%;\n" +
                "    }\n" +
                "    table, th, td {\n" +
                "      border: 1px solid #333;\n" +
                "    }\n" +
                "    h1 {\n" +
                "      font-size: 22pt;\n" +
                "      font-weight: bold;\n" +
                "      font-family: " + DEFAULT_FONT_MEDIUM + ";\n" +
                "    }\n" +
                "    h2 {\n" +
                "      font-size: 16pt;\n" +
                "      font-weight: bold;\n" +
                "      font-family: " + DEFAULT_FONT_MEDIUM + ";\n" +
                "    }\n" +
                "    h3 {\n" +
                "      font-size: 16pt;\n" +
                "      font-weight: bold;\n" +
                "      font-family: " + DEFAULT_FONT_MEDIUM + ";\n" +
                "    }\n" +
                "    h4 {\n" +
                "      font-size: 14px;\n" +
                "      font-weight: bold;\n" +
                "      font-family: " + DEFAULT_FONT_MEDIUM + ";\n" +
                "    }\n" +
                "    h5 {\n" +
                "      font-size: 12px;\n" +
                "      font-weight: bold;\n" +
                "      font-family: " + DEFAULT_FONT_MEDIUM + ";\n" +
                "    }\n" +
                "    h6 {\n" +
                "      font-size: 10px;\n" +
                "      font-weight: bold;\n" +
                "      font-family: " + DEFAULT_FONT_MEDIUM + ";\n" +
                "    }\n" +
                "    th, td {\n" +
                "      padding: 6px 12px;\n" +
                "      text-align: left;\n" +
                "    }\n" +
                "    pre {\n" +
                "      margin: 0;\n" +
                "      padding: 6px 8px;\n" +
                "      background: #f5f5f5;\n" +
                "      border-radius: 4px;\n" +
                "      overflow-x: auto;\n" +
                "      white-space: pre;\n" +
                "    }\n" +
                "    pre::before, pre::after {\n" +
                "      content: none !important;\n" +
                "    }\n" +
                "    code {\n" +
                generateFontFamilies() +
                "      background: none;\n" +
                "      font-size: 12px;\n" +
                "      white-space: inherit;\n" +
                "    }\n" +
                "   ul {\n" +
                "     list-style: none;\n" +
                "   }\n" +
                "   \n" +
                "   ul li {\n" +
                "     position: relative;\n" +
                "   }\n" +
                "   \n" +
                "   ul > li::before {\n" +
                "     content: \"•\";\n" +
                "     position: relative;\n" +
                "     font-size: 0.95em;\n" +
                "   }\n" +
                "   \n" +
                "   ul ul > li::before {\n" +
                "     content: \"◦\";\n" +
                "     font-size: 1em;\n" +
                "   }\n" +
                "   \n" +
                "   ul ul ul > li::before {\n" +
                "     content: \"▪\";\n" +
                "     font-size: 0.9em;\n" +
                "   }  </style>\n" +
                "</head>\n" +
                "<body>\n" +
                bodyHtml +
                "\n</body>\n" +
                "</html>";
        // The page is A4, 210 by 297 mm, with 20 mm margins. Because ul sets list-style to none,
        // bullets are drawn by ::before as •, ◦ and ▪ for the first, second and third nesting
        // levels.
        return fullHtml;
    }

    /**
     * Builds the font-family declaration for code elements from every registered key. For keys A
     * and B it yields "font-family: 'A','B';", and with no fonts it yields an empty string. Family
     * order follows the map's key order, which the map does not fix.
     */
    private String generateFontFamilies() {
        if (registeredFonts.isEmpty()) {
            return "";
        }
        return "font-family: '" + Strings.join("','", registeredFonts.keySet()) + "';";
    }

    private void htmlToPdf(String html, OutputStream os) throws Exception {

        PdfRendererBuilder builder = new PdfRendererBuilder();
        // Turns on the renderer's fast rendering mode. The HTML is passed with a null base URI.
        builder.useFastMode();
        builder.withHtmlContent(html, null);
        // Fonts are added on each conversion, one at a time. A font that fails is logged and
        // skipped so the PDF is still produced without it.
        registeredFonts.forEach((fontFamily, inputStreamSupplier) -> {
            try {
                builder.useFont(inputStreamSupplier::get, fontFamily);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e, "Failed to use font " + fontFamily);
            }
        });
        // The output stream must be set before run(), which does the layout and writes the PDF
        // bytes to os.
        builder.toStream(os);
        builder.run();
    }

    @Override
    public void registerFont(String fontFamily, Supplier<InputStream> inputStreamSupplier) {
        // Registering an existing family name replaces its earlier supplier.
        registeredFonts.put(fontFamily, inputStreamSupplier);
    }
}
