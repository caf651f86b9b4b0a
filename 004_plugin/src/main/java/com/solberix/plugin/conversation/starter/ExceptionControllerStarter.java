/*
 * On start, fills the controller exception mapper with one entry per exception class, pairing each
 * class with a lambda that returns a fixed ConversationWebError constant. The connector starter's
 * handlers throw a new exception, but these handlers only return a value, so this table is where a
 * web error code is produced. Every class the connector handlers throw has an entry here. For
 * example, AIVersionError becomes AIServerVersionError in the connector table, and
 * AIServerVersionError becomes AI_SERVER_VERSION_ERROR here.
 */
package com.solberix.plugin.conversation.starter;

import com.solberix.plugin.conversation.api.exception.ApiQueryAbsentError;
import com.solberix.plugin.conversation.api.exception.ApiSubjectIdAndQueryAbsentError;
import com.solberix.plugin.conversation.error.ConversationWebError;
import com.solberix.plugin.conversation.exception.AIAttributionExpressionNotSupportException;
import com.solberix.plugin.conversation.exception.AIAttributionNotSupportException;
import com.solberix.plugin.conversation.exception.AIFunctionNotSupportException;
import com.solberix.plugin.conversation.exception.AIHostPortAbsentException;
import com.solberix.plugin.conversation.exception.AIKnowledgeRequestException;
import com.solberix.plugin.conversation.exception.AIServerError;
import com.solberix.plugin.conversation.exception.AIServerSessionError;
import com.solberix.plugin.conversation.exception.AIServerVersionError;
import com.solberix.plugin.conversation.exception.AISuperAdminSupportException;
import com.solberix.plugin.conversation.exception.AIUserAuthorityAbsentException;
import com.solberix.plugin.conversation.exception.AiIntentAbsentException;
import com.solberix.plugin.conversation.exception.ColumnNotFoundException;
import com.solberix.plugin.conversation.exception.CopilotServerError;
import com.solberix.plugin.conversation.exception.DCColumnIdNotFoundException;
import com.solberix.plugin.conversation.exception.DCSubjectCreateException;
import com.solberix.plugin.conversation.exception.ImageNotFoundException;
import com.solberix.plugin.conversation.exception.LicenseExpiredException;
import com.solberix.plugin.conversation.exception.PreChatNotEnableException;
import com.solberix.plugin.conversation.exception.TableNotFoundException;
import com.solberix.plugin.conversation.exception.analysis.AnalysisPlanNameDuplicateException;
import com.solberix.plugin.conversation.exception.analysis.AnalysisPlanTriggerDuplicateException;
import com.solberix.plugin.conversation.exception.copilot.AIPrivateCloudUnableToConnectException;
import com.solberix.plugin.conversation.exception.copilot.AIPublicCloudUnableToConnectException;
import com.solberix.plugin.conversation.exception.copilot.CopilotJsonResponseException;
import com.solberix.plugin.conversation.exception.copilot.CopilotPrivateLLMUnableToConnectException;
import com.solberix.plugin.conversation.exception.copilot.CopilotPublicLLMUnableToConnectException;
import com.solberix.plugin.conversation.exception.copilot.CopilotReasoningLLMUnableToConnectException;
import com.solberix.plugin.conversation.exception.excel.ExcelDataOverflowException;
import com.solberix.plugin.conversation.exception.excel.ExcelHeadClassNotMatchException;
import com.solberix.plugin.conversation.exception.handler.AIExceptionHandlerMapper;
import com.solberix.plugin.conversation.exception.session.AIHistoryRoundNotFoundException;
import com.solberix.plugin.conversation.exception.session.AIPreloadSubjectNotExistException;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.exception.session.dc.AIPreloadDCNotExistException;
import com.solberix.plugin.conversation.exception.word.WordIndexHighLoadError;

public class ExceptionControllerStarter implements AIPluginStarter {

    /**
     * Fetched once, when the object is built; onStart adds entries to it and reads nothing back.
     */
    private final AIExceptionHandlerMapper aiExceptionHandlerMapper = AIExceptionHandlerMapper.getControllerMapper();

    @Override
    public void onStart() {
        // Exception.class is the broadest key and maps to the generic SYSTEM_ERROR; the keys below
        // name specific exception classes, each with its own constant.
        aiExceptionHandlerMapper.put(Exception.class, () -> ConversationWebError.SYSTEM_ERROR);
        aiExceptionHandlerMapper.put(AiIntentAbsentException.class, () -> ConversationWebError.AI_INTENT_ABSENT_ERROR);
        // This key, together with AIServerError, AIServerSessionError and AIServerVersionError
        // below, covers exactly the four classes the connector handlers throw, so each of those
        // outcomes resolves to a web error.
        aiExceptionHandlerMapper.put(AIHostPortAbsentException.class, () -> ConversationWebError.AI_HOST_PORT_ABSENT_ERROR);
        aiExceptionHandlerMapper.put(AIServerError.class, () -> ConversationWebError.AI_SERVER_ERROR);
        aiExceptionHandlerMapper.put(AIServerSessionError.class, () -> ConversationWebError.AI_SERVER_SESSION_ERROR);
        aiExceptionHandlerMapper.put(AIUserAuthorityAbsentException.class, () -> ConversationWebError.AI_USER_AUTHORITY_ABSENT_ERROR);
        aiExceptionHandlerMapper.put(AISessionNotExistException.class, () -> ConversationWebError.AI_SESSION_NOT_EXIST_ERROR);
        // Copilot failures are split into a generic server error here and specific connection and
        // JSON cases further down, each with its own constant.
        aiExceptionHandlerMapper.put(CopilotServerError.class, () -> ConversationWebError.COPILOT_SERVER_ERROR);
        aiExceptionHandlerMapper.put(AIServerVersionError.class, () -> ConversationWebError.AI_SERVER_VERSION_ERROR);
        // Two different column exception classes share COLUMN_NOT_FOUND_ERROR, so the returned
        // constant alone does not tell them apart.
        aiExceptionHandlerMapper.put(TableNotFoundException.class, () -> ConversationWebError.TABLE_NOT_FOUND_ERROR);
        aiExceptionHandlerMapper.put(ColumnNotFoundException.class, () -> ConversationWebError.COLUMN_NOT_FOUND_ERROR);
        aiExceptionHandlerMapper.put(DCColumnIdNotFoundException.class, () -> ConversationWebError.COLUMN_NOT_FOUND_ERROR);
        // Preload failures are split by what is missing, a subject or a DC, and each case has its
        // own constant.
        aiExceptionHandlerMapper.put(AIPreloadSubjectNotExistException.class, () -> ConversationWebError.PRELOAD_SUBJECT_NOT_EXIST_IN_AI_ERROR);
        aiExceptionHandlerMapper.put(AIPreloadDCNotExistException.class, () -> ConversationWebError.PRELOAD_DC_NOT_EXIST_IN_AI_ERROR);
        aiExceptionHandlerMapper.put(AIHistoryRoundNotFoundException.class, () -> ConversationWebError.LAST_HISTORY_ROUND_NOT_FOUND_ERROR);
        aiExceptionHandlerMapper.put(AISuperAdminSupportException.class, () -> ConversationWebError.AI_ONLY_SUPPORT_SUPER_ADMIN_ERROR);
        // Attribution has two keys, one for an unsupported expression and one for attribution as a
        // whole, and they are kept as separate constants.
        aiExceptionHandlerMapper.put(AIAttributionExpressionNotSupportException.class, () -> ConversationWebError.AI_ATTRIBUTION_EXPRESSION_NOT_SUPPORT_ERROR);
        aiExceptionHandlerMapper.put(AIAttributionNotSupportException.class, () -> ConversationWebError.AI_ATTRIBUTION_NOT_SUPPORT_ERROR);
        // The two Excel problems, a header class mismatch and too much data, map to separate
        // constants.
        aiExceptionHandlerMapper.put(ExcelHeadClassNotMatchException.class, () -> ConversationWebError.EXCEL_HEAD_CLASS_NOT_MATCH_ERROR);
        aiExceptionHandlerMapper.put(ExcelDataOverflowException.class, () -> ConversationWebError.EXCEL_DATA_OVERFLOW_ERROR);
        // The constant here names a temporary DC subject, so its name differs from the exception
        // key's name.
        aiExceptionHandlerMapper.put(DCSubjectCreateException.class, () -> ConversationWebError.CREATE_DC_TEMP_SUBJECT_ERROR);
        aiExceptionHandlerMapper.put(LicenseExpiredException.class, () -> ConversationWebError.LICENSE_EXPIRE_ERROR);
        aiExceptionHandlerMapper.put(AIFunctionNotSupportException.class, () -> ConversationWebError.FUNCTION_POINT_NOT_SUPPORTED_ERROR);
        aiExceptionHandlerMapper.put(ImageNotFoundException.class, () -> ConversationWebError.IMAGE_NOT_FOUND);
        aiExceptionHandlerMapper.put(CopilotJsonResponseException.class, () -> ConversationWebError.COPILOT_UNEXPECTED_JSON_ERROR);
        // Connection failures are split by target: public, private and reasoning LLMs for Copilot,
        // then public and private cloud for AI, with five constants in all.
        aiExceptionHandlerMapper.put(CopilotPublicLLMUnableToConnectException.class, ()->ConversationWebError.COPILOT_PUBLIC_LLM_NOT_CONNECTED_ERROR);
        aiExceptionHandlerMapper.put(CopilotPrivateLLMUnableToConnectException.class, ()->ConversationWebError.COPILOT_PRIVATE_LLM_NOT_CONNECTED_ERROR);
        aiExceptionHandlerMapper.put(CopilotReasoningLLMUnableToConnectException.class, ()->ConversationWebError.COPILOT_REASONING_LLM_NOT_CONNECTED_ERROR);
        aiExceptionHandlerMapper.put(AIPublicCloudUnableToConnectException.class, () -> ConversationWebError.AI_PUBLIC_CLOUD_NOT_CONNECTED_ERROR);
        aiExceptionHandlerMapper.put(AIPrivateCloudUnableToConnectException.class, () -> ConversationWebError.AI_PRIVATE_CLOUD_NOT_CONNECTED_ERROR);
        aiExceptionHandlerMapper.put(AIKnowledgeRequestException.class, () -> ConversationWebError.KNOWLEDGE_REQUEST_ERROR);
        aiExceptionHandlerMapper.put(PreChatNotEnableException.class, () -> ConversationWebError.PRECHAT_NOT_ENABLE_ERROR);
        // WordIndexHighLoadError is reported as PRELOAD_MEMORY_NOT_ENOUGH_ERROR, so its web code
        // names memory rather than the word index.
        aiExceptionHandlerMapper.put(WordIndexHighLoadError.class, () -> ConversationWebError.PRELOAD_MEMORY_NOT_ENOUGH_ERROR);
        // The two analysis plan duplicates, trigger and name, get separate constants so each
        // conflict can be told apart.
        aiExceptionHandlerMapper.put(AnalysisPlanTriggerDuplicateException.class, () -> ConversationWebError.ANALYSIS_PLAN_DUPLICATE_TRIGGER);
        aiExceptionHandlerMapper.put(AnalysisPlanNameDuplicateException.class, () -> ConversationWebError.ANALYSIS_PLAN_DUPLICATE_NAME);
        // The API request checks come last: a missing subject id together with a missing query,
        // and a missing query alone, are separate keys with separate constants.
        aiExceptionHandlerMapper.put(ApiSubjectIdAndQueryAbsentError.class, () -> ConversationWebError.SUBJECT_ID_AND_QUERY_ABSENT_ERROR);
        aiExceptionHandlerMapper.put(ApiQueryAbsentError.class, () -> ConversationWebError.QUERY_ABSENT_ERROR);
    }
}
