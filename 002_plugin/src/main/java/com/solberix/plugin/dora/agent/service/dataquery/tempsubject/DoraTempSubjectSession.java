/*
 * A Lombok-generated mutable pair holding the conversation chat session and its temporary subject
 * context, returned together by the ensure methods so callers can use both.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject;

import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.dora.agent.service.dataquery.DoraTempSubjectContext;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 临时主题相关会话运行时数据构造
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class DoraTempSubjectSession<M extends DoraTempSubjectModelMapping> {

    private ConversationChatSession session;

    private DoraTempSubjectContext<M> context;
}
