/*
 * Single-method contract: implementations report through matches() whether their condition
 * currently holds.
 */
package com.solberix.plugin.copilot.helper;

public interface Condition {
  boolean matches();
}
