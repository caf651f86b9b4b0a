package com.solberix.plugin.conversation.bean.monitor;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Data;

/**
 * The columns of one agent monitor log row that the overview adds up.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MonitorOverviewLogBean {

    private String agentId;
    private String agentName;
    private String userId;
    private Long createdAt;
    private Long inputTokens;
    private Long outputTokens;
    private Long totalTokens;
}
