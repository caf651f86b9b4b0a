/*
 * Declares one streaming operation: analyse query result rows against the subject schema and push
 * the output to the given SseEmitter. It returns void, so results reach the caller through that
 * emitter.
 */
package com.solberix.plugin.conversation.connector;

import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface CopilotStreamConnector {

    void getResultAnalysis(
            CopilotLLMConfigBean copilotLLMConfigBean,
            SubjectSchemaBean subjectSchemaBean,
            QuerySentence query,
            String subjectId,
            @Nullable String modelId,
            List<List<Object>> data,
            List<String> fields,
            SseEmitter sseEmitter
    );

}
