/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.solberix.plugin.dora.agent.service.knowledge;

public class KnowledgeTokenLimitException extends RuntimeException {

    public KnowledgeTokenLimitException(String message) {
        super(message);
    }
}
