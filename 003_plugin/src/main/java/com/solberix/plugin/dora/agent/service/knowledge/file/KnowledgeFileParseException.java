/*
 * Unchecked exception that keeps both a message and the original cause, so it can wrap checked
 * failures.
 */
package com.solberix.plugin.dora.agent.service.knowledge.file;

/**
 * 知识库文件解析异常。
 */
public class KnowledgeFileParseException extends RuntimeException {

    public KnowledgeFileParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
