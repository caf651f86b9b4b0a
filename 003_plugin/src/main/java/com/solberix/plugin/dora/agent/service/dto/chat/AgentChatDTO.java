/*
 * Bundles what one chat call needs. That is the agent, given either by id or as an in-memory
 * AgentBean, the session, query and run ids, and the question with its extra parameters and
 * uploaded files. It also holds the asking user's authority and locale. It is built with the
 * builder, and no field has a default.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.service.dto.UploadFileItemDTO;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 一次智能体对话请求：提问、会话与运行标识、附加参数与文件、提问用户。
 * 预览对话时由 agentBean 直接给出未保存的智能体配置。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentChatDTO {

    private String agentId;

    /** 预览对话时使用的智能体配置 */
    private AgentBean agentBean;

    private String sessionId;

    private String queryId;

    private String runId;

    /** SSE 断线重连时最后收到的事件 id */
    private String lastEventId;

    private String query;

    private Map<String, Object> parameters;

    private List<UploadFileItemDTO> files;

    private UserAuthority userAuthority;

    private Locale userLocale;
}
