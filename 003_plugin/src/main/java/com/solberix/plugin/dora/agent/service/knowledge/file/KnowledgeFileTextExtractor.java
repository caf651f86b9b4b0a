package com.solberix.plugin.dora.agent.service.knowledge.file;

import com.fr.cache.Attachment;

import java.io.InputStream;

/**
 * 知识库文件文本抽取器。
 */
public interface KnowledgeFileTextExtractor {

    /**
     * 是否支持该文件类型。
     *
     * @param fileName 文件名
     * @return true 表示可抽取
     */
    boolean supports(String fileName);

    /**
     * 抽取文件纯文本内容。
     *
     * @param fileName    文件名
     * @param inputStream 文件流
     * @return 提取后的文本
     */
    String extract(String fileName, InputStream inputStream) throws Exception;

    /**
     * 直接从上传附件提取文本。
     *
     * @param attachment 上传附件
     * @return 提取后的文本
     */
    String extract(Attachment attachment) throws Exception;
}
