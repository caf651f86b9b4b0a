/*
 * Runs a Feishu chat robot that answers asset-retrieval questions by streaming progress into an
 * interactive card. Each message from the long connection is deduplicated, posted back as a card
 * quoting the asker, checked for a bound user, and then handed to ChatStreamService as a
 * DASHBOARD_SEARCH request. A per-message SSE adapter writes stage results into a response buffer
 * keyed by message id. Whenever a stage ends, the whole buffer is re-rendered into the card. All
 * card updates share one counter, the buffer's index, so the finishing calls continue its sequence
 * before streaming mode is switched off and the task is released.
 */
package com.solberix.plugin.chat.dashboard.im.asset;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.ai.base.dto.im.IMMessageResponseDTO;
import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;
import com.solberix.plugin.ai.base.dto.reponse.ChatStreamRequestDTO;
import com.solberix.plugin.ai.base.dto.reponse.StageResponseDTO;
import com.solberix.plugin.ai.base.im.feishu.AbstractFeiShuRobot;
import com.solberix.plugin.ai.base.im.feishu.FeiShuCardTemplate;
import com.solberix.plugin.ai.base.im.provider.FineImPlatformBaseUrlResolver;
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
import com.lark.oapi.event.EventDispatcher;
import com.lark.oapi.service.cardkit.v1.model.CreateCardResp;
import com.lark.oapi.service.contact.v3.model.GetUserResp;
import com.lark.oapi.service.im.ImService;
import com.lark.oapi.service.im.v1.model.EventMessage;
import com.lark.oapi.service.im.v1.model.EventSender;
import com.lark.oapi.service.im.v1.model.P2MessageReceiveV1;
import com.lark.oapi.ws.Client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class FeiShuAssetRetrievalRobot extends AbstractFeiShuRobot {

    /**
     * Element ids in the card template. The content element first holds the quoted question and is
     * later overwritten with stage progress. The output element holds the grey waiting hint until
     * it is blanked at the end.
     */
    private final String CARD_CONTENT_ID = "markdown_content";
    private final String CARD_OUTPUT_ID = "markdown_output";
    /**
     * Long-connection client built in the constructor; it connects only when start() is called and
     * is disconnected in shutdown().
     */
    private final Client wsClient;
    private final ChatStreamService chatStreamService;

    /**
     * Resolves the chat service from the conversation context and routes every message-receive
     * event to processQuery, so all work for a message starts on the client's event callback.
     */
    public FeiShuAssetRetrievalRobot(String id, String appId, String appSecret) {
        super(id, appId, appSecret);
        this.chatStreamService = ConversationContext.getBean(ChatStreamService.class);
        EventDispatcher eventDispatcher = EventDispatcher.newBuilder("", "")
                .onP2MessageReceiveV1(new ImService.P2MessageReceiveV1Handler() {
                    @Override
                    public void handle(P2MessageReceiveV1 event) {
                        processQuery(event.getEvent().getMessage(), event.getEvent().getSender());
                    }
                }).build();
        // register message handler; the long connection goes to the same Feishu base URL as the other clients
        this.wsClient = new Client.Builder(appId, appSecret).eventHandler(eventDispatcher)
                .domain(new FineImPlatformBaseUrlResolver().resolve().getFeishuBaseUrl()).build();
    }

    /**
     * Takes one incoming message from deduplication to a running retrieval task. Any exception is
     * logged and swallowed, so a failed message never escapes the event callback; a card already
     * posted is left as it is.
     */
    private void processQuery(EventMessage eventMessage, EventSender eventSender) {
        try {
            FineLoggerFactory.getLogger().info("[FeiShuAssetRetrievalRobot] Received message, content: {}, msgId: {}", eventMessage.getContent(), eventMessage.getMessageId());
            String messageId = eventMessage.getMessageId();
            // 1. 消息去重
            if (isDuplicateMessage(messageId)) {
                return;
            }

            // Private chats are answered to the sender's open_id and any other chat to its
            // chat_id, so a group question gets its reply in the group.
            String type = StringUtils.equals(eventMessage.getChatType(), "p2p") ? "open_id" : "chat_id";
            String receiveId = StringUtils.equals(eventMessage.getChatType(), "p2p") ? eventSender.getSenderId().getOpenId() : eventMessage.getChatId();
            JSONObject content = JSONObject.parseObject(eventMessage.getContent());

            String text = content.getString("text");
            if (!StringUtils.equals(eventMessage.getChatType(), "p2p")) {
                // Group messages begin with the robot mention, so the first token starting with @
                // and the whitespace after it are stripped; for example "@bot   sales by region"
                // becomes "sales by region".
                text = text.replaceFirst("^@[^\\s]+\\s*", "");
            }
            String openId = eventSender.getSenderId().getOpenId();
            String msgType = "interactive";

            // Name and nickname come from the contact lookup. A nickname is wrapped in
            // parentheses, so user name U with nickname N reads "U(N)" in the quoted line, while
            // an empty nickname adds nothing.
            GetUserResp getUserResp = getUser("open_id", openId);
            String userName = getUserResp.getData().getUser().getName();
            String nickName = getUserResp.getData().getUser().getNickname();
            if (StringUtils.isNotEmpty(nickName)) {
                nickName = "(" + nickName + ")";
            } else {
                nickName = "";
            }
            String cardContentText = String.format("> %s %s%s : %s", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_IM_Reply_To"), userName, nickName, text);
            String cardOutputText = String.format("<font color='grey'>%s</font>", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_IM_Trying_Reply"));
            // The card is created first and then sent as a message that refers to its card_id, so
            // every later update targets that one card id.
            String card = createCardJson(FeiShuCardTemplate.ASSET_RETRIEVAL_CARD, cardContentText, cardOutputText);
            CreateCardResp cardResp = createCard("card_json", card);
            String cardId = cardResp.getData().getCardId();

            String cardContent = String.format("{\"type\":\"card\",\"data\":{\"card_id\":\"%s\"}}", cardId);
            createMessage(type, receiveId, msgType, cardContent);

            // An unbound user comes back with the localized unknown-user text as its user id,
            // which is what the check below compares against.
            UserAuthority userAuthority = IMRobotCommonHelper.buildUserAuthority(getId(), openId, userName);
            if (StringUtils.equals(userAuthority.getUserId(), ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("BI-Unknown_User"))) {
                // 用户与 SolbeRix 未绑定
                String contentText = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_IM_Asset_Retrieval_User_Not_Found");
                // 计数器
                int sequence = 1;
                // With no task there is no buffer index, so these three calls count their own
                // sequence 1, 2 and 3: error text, blank output, then streaming switched off with
                // no delay.
                updateCardContent(cardId, CARD_CONTENT_ID, contentText, sequence);
                sequence++;
                updateCardContent(cardId, CARD_OUTPUT_ID, " ", sequence);
                sequence++;
                finishCard(cardId, sequence, 0L);
                return;
            }
            Locale language = ConversationI18nUtils.getLanguage(userAuthority.getUserId());
            // Registers the task under this message id; the SSE handlers below act only when a
            // response buffer exists for that id.
            this.beforeExecuteTask(eventMessage.getMessageId(), userAuthority);

            ChatStreamRequestDTO chatStreamRequestDTO = new ChatStreamRequestDTO();
            chatStreamRequestDTO.setQuery(text);
            chatStreamRequestDTO.setType(ChatRequestType.DASHBOARD_SEARCH);
            chatStreamRequestDTO.setSessionId(getSessionId(messageId));

            // The robot's configured domain name is passed through to the response helper as its
            // uriPrefix argument.
            SseEmitter sseEmitter = createSseBufferAdapter(messageId, cardId, conversationConfigService.getIMRobotConfigById(this.getId()).getDomainName(), language);
            this.chatStreamService.chat(chatStreamRequestDTO, messageId, userAuthority, sseEmitter);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FeiShuAssetRetrievalRobot] process query error", e);
        }
    }

    /**
     * Each data chunk becomes buffer content and card updates. A normal completion finishes the
     * card after 10 * 1000 ms = 10 s, while an error or timeout finishes it at once.
     */
    private CallbackSseEmitterAdapter createSseBufferAdapter(String messageId, String cardId, String uriPrefix, Locale language) {
        // 使用 CallbackSseEmitterAdapter 来构建 streaming 响应
        CallbackSseEmitterAdapter sseEmitter = CallbackSseEmitterAdapter.builder(messageId)
                .onData(responseBody -> handleSseTaskData(messageId, cardId, responseBody, uriPrefix, language))
                .onComplete(() -> handleSseTaskFinish(messageId, cardId, 10 * 1000L))
                .onError(error -> handleSseTaskFinish(messageId, cardId, 0L))
                .build();
        // The timeout callback is set on the built adapter rather than through the builder, and it
        // finishes the card the same way an error does.
        sseEmitter.onTimeout(() -> handleSseTaskFinish(messageId, cardId, 0L));
        return sseEmitter;
    }

    /**
     * Runs for each SSE chunk. Framing lines are skipped, and chunks that do not parse into a
     * stage response are ignored.
     */
    private void handleSseTaskData(String messageId, String cardId, String responseBody, String uriPrefix, Locale language) {
        // 打桩的数据直接忽略掉
        if (responseBody.startsWith("id") || responseBody.startsWith("\n") || responseBody.startsWith("error") || responseBody.startsWith(":")) {
            return;
        }
        // 解析 sse 响应
        StageResponseDTO stageResponseDTO = CopilotUtils.parse(responseBody, StageResponseDTO.class);
        if (stageResponseDTO == null) {
            return;
        }
        try {
            // If the task was already released or never registered, the chunk is dropped without
            // touching the card.
            Optional<IMMessageResponseDTO> responseBufferOpt = getMessageResponseBuffer(messageId);
            if (responseBufferOpt.isPresent()) {
                IMMessageResponseDTO responseBuffer = responseBufferOpt.get();

                if (stageResponseDTO.getStatus() == TaskStatus.FAIL) {
                    // 发生异常，将异常信息写入缓冲区
                    IMAssetRetrievalResponseHelper.appendToResponseBufferError(stageResponseDTO, responseBuffer, "\n", language);
                } else {
                    // 调用任务对当前一个阶段的响应数据进行处理，并写入缓冲区
                    IMAssetRetrievalResponseHelper.appendToResponseBufferContent(stageResponseDTO, responseBuffer, uriPrefix, "\n", language);
                }
                // 阶段结束即进行响应
                if (stageResponseDTO.getStatus() != TaskStatus.PROCESSING) {
                    // The buffer index is the card's update sequence. With index 4, this update
                    // uses 4 and leaves 5 for the next call, including the finishing calls.
                    int index = responseBuffer.getIndex();
                    updateCardContent(cardId, CARD_CONTENT_ID, buildStreamResponse(messageId, language), index);
                    responseBuffer.setIndex(index + 1);
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FeiShuAssetRetrievalRobot] handleSseTaskData error", e);
        }
    }

    /**
     * Renders the whole buffer rather than only the newest stage, because each update replaces the
     * content element's text; returns an empty string when no buffer exists.
     */
    private String buildStreamResponse(String streamId, Locale language) {
        StringBuilder response = new StringBuilder();
        Optional<IMMessageResponseDTO> responseBufferOpt = getMessageResponseBuffer(streamId);
        if (responseBufferOpt.isPresent()) {
            IMMessageResponseDTO responseBuffer = responseBufferOpt.get();

            Map<String, StringBuilder> messageContents = responseBuffer.getMessageContents();

            // Stage lines are shown grey in the fixed order search, match, score, render, each led
            // by its localized label. Error and description follow in normal colour with no label.
            response.append("<font color='grey'>");

            appendResponseIfPresent(response, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Search_Stage"), "search", messageContents);
            appendResponseIfPresent(response, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Match_Stage"), "match", messageContents);
            appendResponseIfPresent(response, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Rerank_Stage"), "score", messageContents);
            appendResponseIfPresent(response, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Render_Stage"), "render", messageContents);
            response.append("</font>");
            response.append("\n");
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

    /**
     * Blanks the output element and ends streaming from the buffer index, then releases the task.
     * For example, index 6 gives sequence 6 for the output and 7 for the settings. With no buffer,
     * nothing is sent.
     */
    private void handleSseTaskFinish(String messageId, String cardId, long delayResponseTime) {
        try {
            Optional<IMMessageResponseDTO> responseBufferOpt = getMessageResponseBuffer(messageId);
            if (responseBufferOpt.isPresent()) {
                IMMessageResponseDTO responseBuffer = responseBufferOpt.get();

                updateCardContent(cardId, CARD_OUTPUT_ID, " ", responseBuffer.getIndex());
                finishCard(cardId, responseBuffer.getIndex() + 1, delayResponseTime);

                // 释放任务资源
                afterExecuteTask(messageId);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FeiShuAssetRetrievalRobot] handleSseTaskFinish error", e);
        }
    }

    /**
     * Blocks the calling thread for the given delay before turning streaming mode off; a delay of
     * 0 skips the wait. An interrupted sleep is logged like any other failure, and the settings
     * update is then not sent.
     */
    private void finishCard(String cardId, int sequence, long delayResponseTime) {
        try {
            if (delayResponseTime > 0) {
                Thread.sleep(delayResponseTime);
            }
            String settings = "{\"config\":{\"streaming_mode\":false}}";
            updateCardSettings(settings, cardId, sequence);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FeiShuAssetRetrievalRobot] finishCard error", e);
        }
    }

    @Override
    public void start() {
        // Opens the long connection; events then arrive through the handler registered in the
        // constructor.
        wsClient.start();
        FineLoggerFactory.getLogger().info("[FeiShuAssetRetrievalRobot] websocket client started, id: " + this.getId());
    }

    @Override
    public void shutdown() {
        // The client's non-public autoReconnect field and disconnect method are reached by
        // reflection. The flag is cleared first, then disconnect runs, and any failure along the
        // way is only logged.
        try {
            Field autoReconnectField = Client.class.getDeclaredField("autoReconnect");
            autoReconnectField.setAccessible(true);
            autoReconnectField.set(this.wsClient, false);

            Method disconnectMethod = Client.class.getDeclaredMethod("disconnect");
            disconnectMethod.setAccessible(true);
            disconnectMethod.invoke(this.wsClient);
            FineLoggerFactory.getLogger().info("[FeiShuAssetRetrievalRobot] websocket client shutdown, id: " + this.getId());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FeiShuAssetRetrievalRobot] websocket client shutdown failed, id: " + this.getId());
        }
    }
}
