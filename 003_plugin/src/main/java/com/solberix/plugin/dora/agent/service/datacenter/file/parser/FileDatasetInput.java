package com.solberix.plugin.dora.agent.service.datacenter.file.parser;

import java.io.InputStream;

/**
 * 文件解析器输入源。
 */
public interface FileDatasetInput {
    /**
     * 打开输入源。
     *
     * @return 输入流
     */
    InputStream openStream();
}
