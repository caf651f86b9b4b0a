/*
 * Runs a DingTalk stream-mode bot that answers chat messages with asset search results shown on an
 * interactive card. Each incoming message is deduplicated and gets a fresh card, single or group.
 * Its sender is then resolved to a platform user, and the message is passed to ChatStreamService
 * as a DASHBOARD_SEARCH request. Streamed stage results are folded into the base class's
 * per-message response buffer, and the card text is rebuilt from that buffer on each update.
 * Completion, error or timeout sends the final update and calls afterExecuteTask.
 */
package com.solberix.plugin.chat.dashboard.im.asset;

import com.alibaba.fastjson2.JSON;
import com.dingtalk.api.response.OapiV2UserGetResponse;
import com.dingtalk.open.app.api.OpenDingTalkClient;
import com.dingtalk.open.app.api.OpenDingTalkStreamClientBuilder;
import com.dingtalk.open.app.api.callback.OpenDingTalkCallbackListener;
import com.dingtalk.open.app.api.security.AuthClientCredential;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.ai.base.dto.im.IMMessageResponseDTO;
import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;
import com.solberix.plugin.ai.base.dto.reponse.ChatStreamRequestDTO;
import com.solberix.plugin.ai.base.dto.reponse.StageResponseDTO;
import com.solberix.plugin.ai.base.im.dingtalk.AbstractDingTalkRobot;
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
import java.util.Optional;
import java.util.UUID;

import shade.com.alibaba.fastjson2.JSONObject;

public class DingTalkAssetRetrievalRobot extends AbstractDingTalkRobot {
    /**
     * Card field that every streaming update writes, both partial and final.
     */
    private final String CARD_CONTENT_KEY = "content";


    private final OpenDingTalkClient client;
    /**
     * Fetched from the conversation context once per robot instance, at construction.
     */
    private final ChatStreamService chatStreamService = ConversationContext.getBean(ChatStreamService.class);

    /**
     * Builds the stream client but does not start it, so the listener on the bot message topic
     * receives nothing until start is called.
     */
    public DingTalkAssetRetrievalRobot(String id, String dingTalkClientId, String dingTalkClientSecret, String cardTemplateId) {
        super(id, dingTalkClientId, dingTalkClientSecret, cardTemplateId);
        this.client = OpenDingTalkStreamClientBuilder.custom()
                .credential(new AuthClientCredential(dingTalkClientId, dingTalkClientSecret))
                .registerCallbackListener("/v1.0/im/bot/messages/get", new AssetRetrievalCallbackConsumer())
                .build();
    }

    /**
     * 资产检索回调
     */
    private class AssetRetrievalCallbackConsumer implements OpenDingTalkCallbackListener<JSONObject, JSONObject> {

        @Override
        public JSONObject execute(JSONObject request) {
            try {
                FineLoggerFactory.getLogger().info("[DingTalkAssetRetrievalRobot] Received message: " + request.toJSONString());
                String messageId = request.getString("msgId");
                // A repeated delivery of the same msgId is acknowledged with an empty object and
                // never starts a second search.
                if (isDuplicateMessage(messageId)) {
                    return new JSONObject();
                }
                String query = request.getJSONObject("text").getString("content");
                String conversationType = request.getString("conversationType");
                String robotCode = request.getString("robotCode");
                String openConvId = request.getString("conversationId");
                String userId = request.getString("senderStaffId");
                // Random id that ties the card created here to every later streaming update for
                // this message.
                String outTrackId = UUID.randomUUID().toString();
                // Conversation type "1" gets a card sent to the sender directly, and any other
                // value gets a card in the conversation. The card is created before the user
                // lookup so the not-found notice below has somewhere to appear.
                if (StringUtils.equals(conversationType, "1")) {
                    createAndSendSingleCard(outTrackId, robotCode, userId);
                } else {
                    createAndSendGroupCard(outTrackId, robotCode, openConvId);
                }
                OapiV2UserGetResponse userResponse = getUser(userId);
                // The name is read from result.name in the lookup's JSON body; a missing result
                // object throws here and lands in the catch below.
                String name = JSON.parseObject(userResponse.getBody()).getJSONObject("result").getString("name");
                UserAuthority userAuthority = IMRobotCommonHelper.buildUserAuthority(getId(), userId, name);
                // A user id equal to the localized unknown-user text is treated as an unresolved
                // sender. The card is finished with the not-found message, and no search runs.
                if (StringUtils.equals(userAuthority.getUserId(), ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("BI-Unknown_User"))) {
                    streamingUpdate(outTrackId, CARD_CONTENT_KEY, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_IM_Asset_Retrieval_User_Not_Found"), true);
                    return new JSONObject();
                }
                Locale language = ConversationI18nUtils.getLanguage(userAuthority.getUserId());
                // Called before the chat request is issued; the SSE callbacks below act only when
                // getMessageResponseBuffer finds a buffer for this messageId.
                beforeExecuteTask(messageId, userAuthority);
                ChatStreamRequestDTO chatStreamRequestDTO = new ChatStreamRequestDTO();
                chatStreamRequestDTO.setQuery(query);
                chatStreamRequestDTO.setType(ChatRequestType.DASHBOARD_SEARCH);
                chatStreamRequestDTO.setSessionId(getSessionId(messageId));
                // The emitter turns streamed output into card updates, using the robot config's
                // domain name as the URI prefix.
                SseEmitter sseEmitter = createSseBufferAdapter(messageId, outTrackId, conversationConfigService.getIMRobotConfigById(getId()).getDomainName(), language);
                chatStreamService.chat(chatStreamRequestDTO, messageId, userAuthority, sseEmitter);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[DingTalkAssetRetrievalRobot] execute error", e);
            }
            return new JSONObject();
        }

        private CallbackSseEmitterAdapter createSseBufferAdapter(String messageId, String outTrackId, String uriPrefix, Locale language) {
            CallbackSseEmitterAdapter sseEmitter = CallbackSseEmitterAdapter.builder(messageId)
                    .onData(data -> handleSseTaskData(messageId, outTrackId, CARD_CONTENT_KEY, data, uriPrefix, language))
                    .onComplete(() -> handleSseTaskFinish(messageId, outTrackId, language))
                    .onError(error -> handleSseTaskFinish(messageId, outTrackId, language))
                    .build();
            // Timeout is registered on the emitter itself rather than through the builder, but it
            // ends the same way as completion and error.
            sseEmitter.onTimeout(() -> handleSseTaskFinish(messageId, outTrackId, language));
            return sseEmitter;
        }

        private void handleSseTaskData(String messageId, String outTrackId, String key, String data, String uriPrefix, Locale language) {
            // Skips SSE framing lines (event ids, blank lines, error lines and comment lines
            // starting with a colon), so only data payloads reach the parser.
            if (data.startsWith("id") || data.startsWith("\n") || data.startsWith("error") || data.startsWith(":")) {
                return;
            }
            StageResponseDTO stageResponseDTO = CopilotUtils.parse(data, StageResponseDTO.class);
            // Payloads that do not parse into a stage response are dropped without notice.
            if (stageResponseDTO == null) {
                return;
            }
            try {
                Optional<IMMessageResponseDTO> responseBufferOpt = getMessageResponseBuffer(messageId);
                if (responseBufferOpt.isPresent()) {
                    IMMessageResponseDTO responseBuffer = responseBufferOpt.get();
                    // Failed stages append an error entry, and other stages append content built
                    // with uriPrefix; both use "<br>" as the separator.
                    if (stageResponseDTO.getStatus() == TaskStatus.FAIL) {
                        // 异常
                        IMAssetRetrievalResponseHelper.appendToResponseBufferError(stageResponseDTO, responseBuffer, "<br>", language);
                    } else {
                        IMAssetRetrievalResponseHelper.appendToResponseBufferContent(stageResponseDTO, responseBuffer, uriPrefix, "<br>", language);
                    }
                    // 部分响应
                    if (stageResponseDTO.getStatus() != TaskStatus.PROCESSING) {
                        // PROCESSING stages only fill the buffer. Any other status pushes the
                        // whole rebuilt text as a non-final update, so the card shows finished and
                        // failed stages as they arrive.
                        streamingUpdate(outTrackId, key, buildStreamResponse(messageId, language), false);
                    }
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[DingTalkAssetRetrievalRobot] handleSseTaskData error", e);
            }
        }

        /**
         * Rebuilds the full card text from the buffer on every call, so each update replaces the
         * card text rather than appending to it. The search, match, score and render sections go
         * in that order inside a font tag, each behind its localized label. Error and description
         * follow outside the tag with no label. Returns an empty string when no buffer exists.
         */
        private String buildStreamResponse(String streamId, Locale language) {
            StringBuilder response = new StringBuilder();
            Optional<IMMessageResponseDTO> responseBufferOpt = getMessageResponseBuffer(streamId);
            if (responseBufferOpt.isPresent()) {
                Map<String, StringBuilder> messageContents = responseBufferOpt.get().getMessageContents();
                response.append("<font colorTokenV2=common_level2_base_color>");
                appendResponseIfPresent(response, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Search_Stage"), "search", messageContents);
                appendResponseIfPresent(response, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Match_Stage"), "match", messageContents);
                appendResponseIfPresent(response, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Rerank_Stage"), "score", messageContents);
                appendResponseIfPresent(response, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Render_Stage"), "render", messageContents);
                response.append("</font>");
                appendResponseIfPresent(response, "", "error", messageContents);
                appendResponseIfPresent(response, "", "description", messageContents);
            }
            return response.toString();
        }

        /**
         * Skips keys with no entry. Description gets its break before the text and every other key
         * after it; for example, search "a" gives "Label a<br>" and description "d" gives "<br>d".
         */
        private void appendResponseIfPresent(StringBuilder response, String prefix, String key, Map<String, StringBuilder> messageContents) {
            if (messageContents.get(key) != null) {
                if (StringUtils.equals(key, "description")) {
                    response.append("<br>");
                }
                response.append(prefix).append(messageContents.get(key));
                if (!StringUtils.equals(key, "description")) {
                    response.append("<br>");
                }
            }
        }

        /**
         * Sends the final card update and then calls afterExecuteTask, but only while a buffer
         * exists for the message; otherwise it does nothing. Errors are logged rather than
         * rethrown, since this runs inside emitter callbacks.
         */
        private void handleSseTaskFinish(String messageId, String outTrackId, Locale language) {
            try {
                Optional<IMMessageResponseDTO> responseBufferOpt = getMessageResponseBuffer(messageId);
                if (responseBufferOpt.isPresent()) {
                    streamingUpdate(outTrackId, CARD_CONTENT_KEY, buildStreamResponse(messageId, language), true);
                    afterExecuteTask(messageId);
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[DingTalkAssetRetrievalRobot] handleSseTaskFinish error", e);
            }
        }
    }


    @Override
    public void start() {
        // The caller's context class loader is saved so the finally block can restore it whatever
        // happens.
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoader pluginClassLoader = ConversationContext.class.getClassLoader();
            // The client starts under the plugin's class loader, so any lookup through the thread
            // context loader during start resolves against the plugin's classes.
            Thread.currentThread().setContextClassLoader(pluginClassLoader);
            this.client.start();
            FineLoggerFactory.getLogger().info("[DingTalkAssetRetrievalRobot] robot start, id: " + getId());
        } catch (Exception e) {
            // A start failure is only logged: the robot stays unstarted, and no exception reaches
            // the caller.
            FineLoggerFactory.getLogger().error("[DingTalkAssetRetrievalRobot] start error", e);
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }

    /**
     * Stops the stream client; any failure is logged and swallowed.
     */
    @Override
    public void shutdown() {
        try {
            this.client.stop();
            FineLoggerFactory.getLogger().info("[DingTalkAssetRetrievalRobot] robot stop, id: " + getId());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DingTalkAssetRetrievalRobot] shutdown error", e);
        }
    }
}
