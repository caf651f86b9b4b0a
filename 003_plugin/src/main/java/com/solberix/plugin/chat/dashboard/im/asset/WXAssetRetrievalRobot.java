/*
 * Answers asset-retrieval questions for a WX robot through encrypted HTTP callbacks, replying with
 * a stream that the platform polls. A text message starts a DASHBOARD_SEARCH chat task and gets
 * back an unfinished stream at once. Any other message type is a poll that returns the full buffer
 * rendered so far. The SSE adapter only writes stage data into the per-message buffer and marks
 * messageStatusMap when the task ends. The next poll that sees that mark closes the stream and
 * releases the task.
 */
package com.solberix.plugin.chat.dashboard.im.asset;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.ai.base.dto.im.IMMessageResponseDTO;
import com.solberix.plugin.ai.base.dto.im.WXMessageRequestDTO;
import com.solberix.plugin.ai.base.dto.im.WXMessageType;
import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;
import com.solberix.plugin.ai.base.dto.reponse.ChatStreamRequestDTO;
import com.solberix.plugin.ai.base.dto.reponse.StageResponseDTO;
import com.solberix.plugin.ai.base.im.wx.AbstractWXRobot;
import com.solberix.plugin.ai.base.im.wx.crypt.WXJsonMessageCrypt;
import com.solberix.plugin.ai.base.service.ChatStreamService;
import com.solberix.plugin.ai.base.task.sse.CallbackSseEmitterAdapter;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.chat.dashboard.im.helper.IMAssetRetrievalResponseHelper;
import com.solberix.plugin.chat.dashboard.im.helper.IMRobotCommonHelper;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.copilot.CopilotUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class WXAssetRetrievalRobot extends AbstractWXRobot {
    private final ChatStreamService chatStreamService;

    public WXAssetRetrievalRobot(String id) {
        super(id);
        this.chatStreamService = ConversationContext.getBean(ChatStreamService.class);
    }

    /**
     * Handles one callback: it decrypts the body, dispatches on the message type, and encrypts
     * whatever reply was built.
     */
    @Override
    public String processQuery(String msgBodySignature, String timestamp, String nonce, String body, HttpServletRequest request, String id) {
        WXJsonMessageCrypt wxcpt = buildJsonMessageCrypt(id);
        // The crypt object built for this robot id decrypts the body here and later encrypts the
        // reply with the same timestamp and nonce.
        String msgJson = wxcpt.DecryptMsg(msgBodySignature, timestamp, nonce, body);
        FineLoggerFactory.getLogger().info("[WXAssetRetrievalRobot] Received message: {}", msgJson);
        // get message from wx
        WXMessageRequestDTO wxMessageRequestDTO = this.preprocessMessage(msgJson);
        // Stays empty when preprocessing yields no message, so the reply is then an encrypted
        // empty string.
        String buffer = "";
        if (wxMessageRequestDTO != null) {
            FineLoggerFactory.getLogger().info("[WXAssetRetrievalRobot] Parse message, messageId: {}, userId: {}, text: {} ", wxMessageRequestDTO.getMessageId(), wxMessageRequestDTO.getFrom().getUserId(), wxMessageRequestDTO.getText());
            String messageId = wxMessageRequestDTO.getMessageId();
            // The type is matched by its upper-cased name. A type with no matching constant makes
            // valueOf throw IllegalArgumentException out of this method.
            WXMessageType messageType = WXMessageType.valueOf(wxMessageRequestDTO.getMessageType().toUpperCase());
            // Only a text message starts a task; any other type is treated as a poll and carries
            // the stream id of an earlier message.
            if (messageType == WXMessageType.TEXT) {
                Locale language;
                // 处理消息
                String wxUserId = wxMessageRequestDTO.getFrom().getUserId();
                // userId 同时作为 nickName
                UserAuthority userAuthority = IMRobotCommonHelper.buildUserAuthority(this.getId(), wxUserId, wxUserId);
                // An unbound user is recognised by the localized unknown-user text as user id and
                // gets an already finished stream, so no task is registered for it.
                if (StringUtils.equals(userAuthority.getUserId(), ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("BI-Unknown_User"))) {
                    // 用户与 SolbeRix 未绑定
                    buffer = buildStreamMessageResponse(messageId, true, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_IM_Asset_Retrieval_User_Not_Found"));
                    return wxcpt.EncryptMsg(buffer, timestamp, nonce);
                }
                language = ConversationI18nUtils.getLanguage(userAuthority.getUserId());
                // Registers the task under the message id before the chat starts, ahead of any
                // chunk the adapter may receive.
                this.beforeExecuteTask(messageId, userAuthority);

                ChatStreamRequestDTO chatStreamRequestDTO = new ChatStreamRequestDTO();
                chatStreamRequestDTO.setQuery(wxMessageRequestDTO.getText().getContent());
                chatStreamRequestDTO.setType(ChatRequestType.DASHBOARD_SEARCH);
                chatStreamRequestDTO.setSessionId(this.getSessionId(messageId));
                // The robot's configured domain name goes to the response helper as its uriPrefix
                // argument.
                SseEmitter sseEmitter = createSseBufferAdapter(messageId, conversationConfigService.getIMRobotConfigById(this.getId()).getDomainName(), language);
                this.chatStreamService.chat(chatStreamRequestDTO, messageId, userAuthority, sseEmitter);
                // 消息异步处理，先返回未结束的流式响应
                buffer = buildStreamMessageResponse(messageId, false, "<think></think>");
                FineLoggerFactory.getLogger().info("Start processing WX message, query: " + wxMessageRequestDTO.getText().getContent() + ", messageId: " + messageId);
            } else {
                // 响应流式消息
                String streamId = wxMessageRequestDTO.getStream().getId();
                // The authority stored for the stream id by the earlier text message supplies the
                // language for rendering this poll's reply.
                UserAuthority userAuthority = this.getMessageUserAuthority(streamId);
                Locale language = ConversationI18nUtils.getLanguage(userAuthority.getUserId());
                // 是否结束流
                boolean isEnd = this.isMessageComplete(streamId);
                buffer = buildStreamMessageResponse(streamId, isEnd, buildStreamResponse(streamId, language));
                if (isEnd) {
                    // 清理 buffer
                    this.afterExecuteTask(streamId);
                    FineLoggerFactory.getLogger().info("Finish processing WX message, streamId: " + streamId);
                }
            }
            // Runs in both branches with this callback's own message id.
            this.cleanProcessingMessageId(messageId);
        }
        // 加密响应
        return wxcpt.EncryptMsg(buffer, timestamp, nonce);
    }

    /**
     * Completion, error and timeout each only set messageStatusMap to true for the message.
     * Nothing is pushed from here; the result reaches the user on the next poll.
     */
    private CallbackSseEmitterAdapter createSseBufferAdapter(String messageId, String uriPrefix, Locale language) {
        // 使用 CallbackSseEmitterAdapter 来构建 streaming 响应
        CallbackSseEmitterAdapter sseEmitter = CallbackSseEmitterAdapter.builder(messageId)
                .onData(responseBody -> handleSseTaskData(messageId, responseBody, uriPrefix, language))
                .onComplete(() -> {
                    this.messageStatusMap.put(messageId, true);
                })
                .onError(error -> {
                    this.messageStatusMap.put(messageId, true);
                })
                .build();
        sseEmitter.onTimeout(() -> {
            this.messageStatusMap.put(messageId, true);
        });
        return sseEmitter;
    }

    /**
     * Only writes into the buffer, since progress is read back by polling processQuery. Framing
     * lines and chunks that do not parse into a stage response are skipped.
     */
    private void handleSseTaskData(String messageId, String responseBody, String uriPrefix, Locale language) {
        // 打桩的数据直接忽略掉
        if (responseBody.startsWith("id") || responseBody.startsWith("\n") || responseBody.startsWith("error") || responseBody.startsWith(":")) {
            return;
        }
        // 解析 sse 响应
        StageResponseDTO stageResponseDTO = CopilotUtils.parse(responseBody, StageResponseDTO.class);
        if (stageResponseDTO == null) {
            return;
        }
        // FAIL stages go through the error helper; every other status, including PROCESSING, is
        // appended as content.
        IMMessageResponseDTO responseBuffer = this.getMessageResponseBuffer(messageId);
        if (stageResponseDTO.getStatus() == TaskStatus.FAIL) {
            // 发生异常，将异常信息写入缓冲区
            IMAssetRetrievalResponseHelper.appendToResponseBufferError(stageResponseDTO, responseBuffer, "\n", language);
        } else {
            // 调用任务对当前一个阶段的响应数据进行处理，并写入缓冲区
            IMAssetRetrievalResponseHelper.appendToResponseBufferContent(stageResponseDTO, responseBuffer, uriPrefix, "\n", language);
        }
    }

    /**
     * Rebuilds the full reply on each poll. Stage lines with localized labels sit inside think
     * tags in the order search, match, score, render, followed by unlabelled error and
     * description. Returns an empty string when no buffer exists.
     */
    private String buildStreamResponse(String streamId, Locale language) {
        StringBuilder response = new StringBuilder();
        IMMessageResponseDTO responseBuffer = this.getMessageResponseBuffer(streamId);
        if (responseBuffer != null) {
            Map<String, StringBuilder> messageContents = responseBuffer.getMessageContents();

            response.append("<think>");
            // 处理搜索、匹配、排序等阶段
            appendResponseIfPresent(response, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Search_Stage"), "search", messageContents);
            appendResponseIfPresent(response, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Match_Stage"), "match", messageContents);
            appendResponseIfPresent(response, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Rerank_Stage"), "score", messageContents);
            appendResponseIfPresent(response, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Render_Stage"), "render", messageContents);
            response.append("</think>");

            // 处理错误信息和描述
            appendResponseIfPresent(response, "", "error", messageContents);
            appendResponseIfPresent(response, "", "description", messageContents);
        }
        return response.toString();
    }

    /**
     * A key with no builder adds nothing, so stages not yet reached leave no empty line.
     */
    private void appendResponseIfPresent(StringBuilder response, String stage, String key, Map<String, StringBuilder> messageContents) {
        if (messageContents.get(key) != null) {
            response.append(stage).append(messageContents.get(key)).append("\n");
        }
    }

    @Override
    public void start() {
        // Nothing connects here, because messages arrive as HTTP callbacks handled by
        // processQuery; start and shutdown only log.
        FineLoggerFactory.getLogger().info("[WXAssetRetrievalRobot] robot start, robot id: " + this.getId());
    }

    @Override
    public void shutdown() {
        FineLoggerFactory.getLogger().info("[WXAssetRetrievalRobot] robot shutdown, robot id: " + this.getId());
    }
}
