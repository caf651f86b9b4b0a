/*
 * A mutable bundle of what a task uses for one request: memory, the event stream, user authority,
 * the session, built-in functions, schema names, requirements and the request bean. Lombok
 * generates the accessors, toString, equals, hashCode, and a constructor whose parameters follow
 * the field order.
 */
package com.solberix.plugin.conversation.session.agent.task;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.agent.funcitons.AgentFunction;
import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;
import com.solberix.plugin.conversation.session.agent.request.AgentRequestBean;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

/**
 * equals and hashCode cover every field, so changing a field through a setter alters the hash of a
 * context that is already stored in a hash set.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class AgentTaskContext {
    private AgentMemory agentMemory;
    private SseEmitter sseEmitter;
    private UserAuthority userAuthority;
    private ConversationSession conversationSession;

    //agent builtIn functions
    private List<AgentFunction> agentFunctions;
    private List<String> commonSchemaNames;
    private String requirements;
    private AgentRequestBean agentRequestBean;

}
