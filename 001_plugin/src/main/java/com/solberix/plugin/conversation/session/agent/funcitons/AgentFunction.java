package com.solberix.plugin.conversation.session.agent.funcitons;

import com.solberix.plugin.conversation.session.agent.bean.AgentTaskType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 智能体可调用的一个数据库或知识库：名称、描述、id、对应的任务类型与字段
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentFunction {
    private String name;
    private String description;
    /**
     * Subject id for a data query function; a plan step that names this function takes it as its
     * subject id.
     */
    private String id;
    private AgentTaskType agentTaskType;
    private List<PlannerFunction.Schema> schema;
}
