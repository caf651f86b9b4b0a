/*
 * Carries, for one session id, the resources an agent chat can use, grouped by connector, with
 * each group holding its own list of resources.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Agent 会话可用资源汇总 DTO。
 */
@Data
public class AgentChatResourcesDTO {

    private String sessionId;

    /**
     * Starts as an empty list, so a new instance has no null connector list; the generated setter
     * can still replace it.
     */
    private List<ConnectorGroup> connectors = new ArrayList<>();

    @Data
    public static class ConnectorGroup {

        private String connectorId;

        private String connectorName;

        private String connectorType;

        /**
         * Set on its own; nothing here keeps it equal to the size of resources.
         */
        private int resourceCount;

        private List<Resource> resources = new ArrayList<>();
    }

    @Data
    public static class Resource {

        private String id;

        private String name;

        private String resourceType;

        private String sourceId;

        private String entryId;

        private String parentId;

        private String parentPath;

        private Integer analysisType;

        private String engineType;

        private Integer tableType;
    }
}
