/*
 * Finishes the prediction flow by recording the query and pushing the result to the client. It
 * reads the final sentence and the result object stored by earlier tasks, then resolves the
 * focused subject's session info. It logs completion through QueryRecordUtils and sends one
 * server-sent event carrying the result as a chat response.
 */
package com.solberix.plugin.conversation.task.predict;

import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.task.utils.QueryRecordUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.UUID;

public class PredictionVisualizationTask extends AbstractTask {
    @Override
    protected void realExecute(TaskContext context) throws Exception {
        QuerySentence finalSentence = context.<QuerySentence>getContextValue("finalSentence").orElseThrow(()->new RuntimeException("finalSentence missing"));
        AIChatResultDTO aiChatResultDTO = context.<AIChatResultDTO>getContextValue("aiChatResultDTO").orElseThrow(()->new Exception("aiChatResultDTO missing"));
        ConversationChatSession conversationSession = (ConversationChatSession) context.getSession();
        // With no focused subject this throws AISessionNotFocusSubjectException, so nothing is
        // recorded or sent.
        String focusSubjectId = conversationSession.getFocusingSubject().<AISessionNotFocusSubjectException>orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId();
        // Reuses the subject info cached under this key by an earlier task in the context, and
        // looks it up from the session only when it is absent.
        ConversationSubjectSessionInfo subjectSessionInfo = context.computeContextIfAbsent("subjectSessionInfo", () -> conversationSession.getConversationSubjectInfoBySubjectId(focusSubjectId));
        QueryRecordUtils.onQueryFinish(context, finalSentence, subjectSessionInfo.getSubjectId(), context.getUserAuthority(), aiChatResultDTO);
        // Each event gets a fresh random UUID as its id; the status is reported as PROCESSING and
        // the payload wraps the result as a CHAT_RESPONSE data response.
        context.getSseEmitter().send(SseEmitter.event()
                .id(UUID.randomUUID().toString())
                .data(buildTaskDataResponse(context.getQueryId(), TaskStatus.PROCESSING, RetrievalResponseDTO.buildDataResponse(aiChatResultDTO, RetrievalResponseDTO.Type.CHAT_RESPONSE))));
    }

    @Override
    public String getType() {
        return "PredictionVisualization";
    }
}
