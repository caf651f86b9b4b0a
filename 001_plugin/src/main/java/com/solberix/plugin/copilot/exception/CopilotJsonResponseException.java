/*
 * Unchecked exception whose message puts a fixed Copilot JSON notice before the given detail.
 */
package com.solberix.plugin.copilot.exception;

public class CopilotJsonResponseException extends RuntimeException {
  public CopilotJsonResponseException(String message) {
    super("Copilot returned unexpected json: " + message);
  }
}
