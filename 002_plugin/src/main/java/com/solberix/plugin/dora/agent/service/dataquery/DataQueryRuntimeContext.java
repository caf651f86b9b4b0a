/*
 * Mutable Lombok holder, with getters, setters, constructors and a builder, for one data query
 * run: its datasource, subject ids, chat session, schema model id, and whether the subject is
 * temporary.
 */
package com.solberix.plugin.dora.agent.service.dataquery;

import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DataQueryRuntimeContext {
    private String datasourceId;

    private String runtimeSubjectId;

    private String aiSubjectId;

    private ConversationChatSession session;

    private DatasourceBean datasourceBean;

    private String schemaModelId;

    private boolean temporary;
}
