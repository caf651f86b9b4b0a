/*
 * Unchecked exception with a fixed message saying no FineAI Ops address was found.
 */
package com.solberix.plugin.copilot.exception;

public class FineAIOpsAddressNotFoundException extends RuntimeException {
  public FineAIOpsAddressNotFoundException() {
    super("FineAI Ops address not found");
  }
}
