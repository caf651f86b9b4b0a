/*
 * Lombok data holder with two publish flags, which default to false, and a list of BI entry IDs.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

import java.util.List;

@Data
public class AgentPublishRequest {
    private boolean publishToWorkspace;
    private boolean publishToStandaloneUrl;
    private List<String> publishBIEntryIds;
}
