/*
 * Lombok data holder carrying a connect method, an API URL and an API token.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class AgentConnectionTestRequest {
    private String connectMethod;
    private String apiUrl;
    private String apiToken;
}
