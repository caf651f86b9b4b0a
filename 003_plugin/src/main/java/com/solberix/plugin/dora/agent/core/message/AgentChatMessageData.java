package com.solberix.plugin.dora.agent.core.message;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 智能体对话中经 SSE 下发的一段消息（技能 / 步骤 / 结果），按 id 聚合成消息树，parentId 指向父节点。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentChatMessageData {
    private String id;
    private String queryId;
    private String parentId;
    /** 消息类型，见 AgentMessageType 的取值 */
    private String type;
    /** 技能类型，见 MessageSkillType */
    private String skillType;
    private String name;
    /** 状态，见 AgentMessageStatus 的名称 */
    private String status;
    /** 耗时（毫秒） */
    private Long cost;
    private String content;
}
