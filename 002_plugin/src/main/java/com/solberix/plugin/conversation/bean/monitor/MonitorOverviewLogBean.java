package com.solberix.plugin.conversation.bean.monitor;

import java.util.List;
import lombok.Data;

@Data
public class MonitorOverviewLogBean {

    private String agentId;

    private String userId;

    private String createdAt;

    private String agentName;

    private List<Object> inputTokens;

    private List<Object> outputTokens;

    private List<Object> totalTokens;
}
