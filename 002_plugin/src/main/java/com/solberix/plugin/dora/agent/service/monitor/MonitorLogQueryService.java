package com.solberix.plugin.dora.agent.service.monitor;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.core.monitor.LikeType;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.solberix.plugin.dora.agent.service.dto.QueryItemDTO;
import com.solberix.plugin.dora.agent.service.dto.monitor.AgentInteractionDetailDTO;
import com.solberix.plugin.dora.agent.service.dto.monitor.AgentRunEventsDTO;
import com.solberix.plugin.dora.agent.service.dto.monitor.QuerySqlItemDTO;
import lombok.Data;

import java.util.List;

/**
 * Reads the agent interaction logs shown on the monitor pages.
 */
public interface MonitorLogQueryService {

    PageResult<QueryItemDTO> queryLogs(LogQueryParam param, UserAuthority userAuthority);

    /**
     * Returns the page of logs that holds the given query.
     */
    PageResult<QueryItemDTO> locateByQueryId(LogLocateParam param, UserAuthority userAuthority);

    void updateLikeType(String queryId, LikeType likeType);

    AgentInteractionDetailDTO queryLogConversationDetail(String sessionId, String queryId, UserAuthority userAuthority);

    AgentRunEventsDTO queryRunEvents(String queryId, UserAuthority userAuthority);

    List<QuerySqlItemDTO> queryQuerySqlList(String queryId, UserAuthority userAuthority);

    /**
     * Filter and paging of a log list; page starts at 1.
     */
    @Data
    class LogQueryParam {
        private Long startTime;
        private Long endTime;
        private String agentId;
        private List<String> statusList;
        private int page = 1;
        private int pageSize = 20;
    }

    /**
     * Filter of a log list and the query to find in it.
     */
    @Data
    class LogLocateParam {
        private String queryId;
        private Long startTime;
        private Long endTime;
        private String agentId;
        private List<String> statusList;
        private int pageSize = 20;
    }
}
