package com.solberix.plugin.conversation.convertor.markdown;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Supplier;

/**
 * 将Markdown文档渲染成PDF
 *
 */
public interface MarkdownToPdfConvertor {

    /**
     * 注册字体,在后续转换中使用
     *
     * @param fontFamily           字体名称
     * @param inputStreamSupplier  输入流提供者, get方法每次调用都必须返回新的输入流
     */
    void registerFont(String fontFamily, Supplier<InputStream> inputStreamSupplier);

    /**
     * 将markdown字符串输出为pdf
     *
     * @param  markdownString  将要转化为pdf的markdown字符串
     * @param  pdfOutputStream pdf输出流
     */
    void convert(String markdownString, OutputStream pdfOutputStream) throws Exception;
}
