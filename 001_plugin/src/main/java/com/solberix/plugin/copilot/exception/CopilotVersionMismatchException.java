/*
 * Unchecked exception with a fixed message reporting a FineAI version mismatch.
 */
package com.solberix.plugin.copilot.exception;

public class CopilotVersionMismatchException extends RuntimeException {
  public CopilotVersionMismatchException() {
    super("FineAI version mismatch");
  }
}
