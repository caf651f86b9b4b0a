/*
 * Unchecked exception for Copilot server failures, with a default or caller-supplied message.
 */
package com.solberix.plugin.copilot.exception;

public class CopilotServerError extends RuntimeException {
  public CopilotServerError() {
    super("copilot server error");
  }

  public CopilotServerError(String msg) {
    super(msg);
  }
}
