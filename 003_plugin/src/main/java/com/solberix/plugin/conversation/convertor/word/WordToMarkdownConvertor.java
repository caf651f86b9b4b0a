package com.solberix.plugin.conversation.convertor.word;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 将Word转换成markdown
 *
 */
public interface WordToMarkdownConvertor {
    /**
     * 将{@code wordInputStream}中的word文档通过{@code markDownOutputStream}输出为markdown内容
     *
     * @param  wordInputStream     外部word文档
     * @param  markDownOutputStream 处理结果，生成的markdown内容
     */
    void convert(InputStream wordInputStream, OutputStream markDownOutputStream) throws Exception;

    /**
     * 将{@code wordInputStream}中的word文档转换为markdown字符串
     *
     * @param wordInputStream     外部word文档
     * @return 处理结果，生成的markdown内容
     */
    String convertToString(InputStream wordInputStream) throws Exception;
}
