/*
 * Matches only when FINE_CONTAINER_ENV is exactly "true"; an unset variable or any other casing
 * gives false.
 */
package com.solberix.plugin.copilot.helper;

public class OpsCondition implements Condition {
  @Override
  public boolean matches() {
    String fineContainerEnv = System.getenv().get("FINE_CONTAINER_ENV");
    return "true".equals(fineContainerEnv);
  }
}
