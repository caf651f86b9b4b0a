/*
 * Unchecked exception thrown when MCP request headers cannot be resolved to a caller.
 */
package com.solberix.plugin.dora.controller.mcp;

public class McpAuthException extends RuntimeException {
    public McpAuthException(String message) {
        super(message);
    }
}
