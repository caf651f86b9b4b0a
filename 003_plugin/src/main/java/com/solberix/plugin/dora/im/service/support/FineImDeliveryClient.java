/*
 * Sends one outbound IM message to a delivery endpoint and turns the reply into an
 * ImDeliveryResultDTO. deliver checks and trims the inputs, builds the endpoint URL from the
 * configured base URL, and serializes a JSON body. It posts that body through the pluggable
 * ImDeliveryHttpExecutor and parses the reply into a DeliveryResponse, whose ack errcode decides
 * success. Failures end as one of two exception types: IllegalArgumentException for rejected input
 * or an error-shaped reply, and IllegalStateException for everything else, with the error text
 * taken from the reply body where possible. The client has no mutable state beyond its two final
 * collaborators.
 */
package com.solberix.plugin.dora.im.service.support;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.solberix.plugin.copilot.config.FineAIConfig;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.solberix.plugin.dora.im.service.dto.ImDeliveryResultDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.http.HttpStatus;
import com.fr.third.springframework.web.client.HttpStatusCodeException;
import com.fr.third.springframework.web.client.ResourceAccessException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@AutoBind
public class FineImDeliveryClient implements ImDeliveryClient {

    /**
     * Source of the base URL; it is read on every deliver call rather than cached here.
     */
    private final FineAIConfig fineAIConfig;
    /**
     * Performs the actual POST, so the transport can change without touching parsing or error
     * mapping.
     */
    private final ImDeliveryHttpExecutor httpExecutor;

    public FineImDeliveryClient() {
        // Wires the default collaborators: the config returned by getInstance() and an executor
        // that delegates to HttpRequestUtil.
        this(FineAIConfigImpl.getInstance(), new FineImDeliveryHttpExecutor());
    }

    /**
     * Package-private, so other code in this package can supply its own config and executor.
     */
    FineImDeliveryClient(FineAIConfig fineAIConfig, ImDeliveryHttpExecutor httpExecutor) {
        this.fineAIConfig = fineAIConfig;
        this.httpExecutor = httpExecutor;
    }

    @Override
    public ImDeliveryResultDTO deliver(String connectionId,
                                       String externalIdentity,
                                       String messageType,
                                       String content,
                                       String threadId,
                                       List<String> artifacts,
                                       List<String> attachments) {
        // The four required fields are checked before any network call. A null or whitespace-only
        // value throws IllegalArgumentException with the given message, and values that pass are
        // trimmed.
        String normalizedConnectionId = requireText(connectionId, "connectionId 不能为空");
        String normalizedExternalIdentity = requireText(externalIdentity, "externalIdentity 不能为空");
        String normalizedMessageType = requireText(messageType, "messageType 不能为空");
        String normalizedContent = requireText(content, "content 不能为空");
        // threadId is optional: null passes through unchanged, while any other value is only
        // trimmed, so an all-space threadId becomes an empty string rather than null.
        String normalizedThreadId = normalizeText(threadId);
        // Null lists become empty lists and blank entries are dropped, e.g. [" a ", "", null]
        // becomes ["a"].
        List<String> normalizedArtifacts = normalizeTextList(artifacts);
        List<String> normalizedAttachments = normalizeTextList(attachments);
        // Built before the try, so a blank configured URL throws IllegalArgumentException straight
        // to the caller instead of being caught and wrapped.
        String url = buildDeliveryUrl();
        String requestBody = buildRequestBody(
                normalizedConnectionId,
                normalizedExternalIdentity,
                normalizedMessageType,
                normalizedContent,
                normalizedThreadId,
                normalizedArtifacts,
                normalizedAttachments
        );
        try {
            String responseBody = httpExecutor.post(url, requestBody);
            DeliveryResponse response = parseDeliveryResponse(responseBody);
            // A missing errcode counts as success, the same as 0. Any other value, e.g. 40001,
            // makes success false and carries the ack errmsg as errorMessage. messageId comes from
            // ack.headers.req_id in either case.
            boolean success = response.getErrcode() == null || response.getErrcode().intValue() == 0;
            return ImDeliveryResultDTO.builder()
                    .success(success)
                    .messageId(normalizeText(response.getReqId()))
                    .errorMessage(success ? null : normalizeText(response.getErrmsg()))
                    .build();
        } catch (HttpStatusCodeException e) {
            // The error text is taken from the HTTP error body, with a fallback to the generic
            // message if the body is blank or cannot be parsed.
            String message = resolveErrorMessage(e.getResponseBodyAsString());
            // 400 and 404 are treated as caller errors and raised as IllegalArgumentException;
            // every other status becomes IllegalStateException.
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
                FineLoggerFactory.getLogger().error("IM delivery rejected, connectionId={}, status={}",
                        normalizedConnectionId,
                        e.getStatusCode().value(),
                        e);
                throw new IllegalArgumentException(message, e);
            }
            FineLoggerFactory.getLogger().error("IM delivery failed, connectionId={}, status={}",
                    normalizedConnectionId,
                    e.getStatusCode().value(),
                    e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("IM delivery timeout, connectionId={}",
                    normalizedConnectionId,
                    e);
            throw new IllegalStateException("IM delivery timeout", e);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("IM delivery failed, connectionId={}",
                    normalizedConnectionId,
                    e);
            throw new IllegalStateException("IM delivery failed", e);
        }
    }

    private String buildDeliveryUrl() {
        // A trailing /v1 is removed from the configured base so the path is appended at its root,
        // e.g. a base ending in /ai/v1 gives /ai/im/channels/deliveries.
        return stripV1Suffix(fineAIConfig.getLanguageNeutralFineAIUrl()) + "/im/channels/deliveries";
    }

    private String buildRequestBody(String connectionId,
                                    String externalIdentity,
                                    String messageType,
                                    String content,
                                    String threadId,
                                    List<String> artifacts,
                                    List<String> attachments) {
        // LinkedHashMap keeps the JSON keys in this insertion order.
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("connectionId", connectionId);
        payload.put("externalIdentity", externalIdentity);
        payload.put("messageType", messageType);
        payload.put("content", content);
        payload.put("threadId", threadId);
        payload.put("artifacts", artifacts);
        payload.put("attachments", attachments);
        return JSON.toJSONString(payload);
    }

    /**
     * The reply must have the shape {data:{connectionId, externalIdentity, messageType,
     * ack:{errcode, errmsg, headers:{req_id}}}}. A blank body, missing data or missing ack throws
     * IllegalStateException.
     */
    private DeliveryResponse parseDeliveryResponse(String responseBody) {
        if (isBlank(responseBody)) {
            throw new IllegalStateException("IM delivery response is empty");
        }
        JSONObject jsonObject = JSON.parseObject(responseBody);
        // An error-shaped envelope is raised as IllegalArgumentException with the resolved
        // message, which deliver rethrows unchanged.
        if (isErrorResponse(jsonObject)) {
            throw new IllegalArgumentException(resolveErrorMessage(jsonObject));
        }
        JSONObject data = jsonObject.getJSONObject("data");
        if (data == null) {
            throw new IllegalStateException("IM delivery response data is empty");
        }
        JSONObject ack = data.getJSONObject("ack");
        if (ack == null) {
            throw new IllegalStateException("IM delivery ack is empty");
        }
        // headers may be absent; reqId then stays null and the result has no messageId.
        JSONObject headers = ack.getJSONObject("headers");

        DeliveryResponse response = new DeliveryResponse();
        response.setConnectionId(normalizeText(data.getString("connectionId")));
        response.setExternalIdentity(normalizeText(data.getString("externalIdentity")));
        response.setMessageType(normalizeText(data.getString("messageType")));
        response.setReqId(normalizeText(headers == null ? null : headers.getString("req_id")));
        response.setErrcode(ack.getInteger("errcode"));
        response.setErrmsg(normalizeText(ack.getString("errmsg")));
        return response;
    }

    /**
     * An envelope counts as an error when status equals "error" in any letter case, or when
     * statusCode is present and not "0000". For example, {"statusCode":"0000"} passes,
     * {"statusCode":"500"} fails, and a reply with neither field passes.
     */
    private boolean isErrorResponse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return false;
        }
        String status = normalizeText(jsonObject.getString("status"));
        String statusCode = normalizeText(jsonObject.getString("statusCode"));
        if ("error".equalsIgnoreCase(status)) {
            return true;
        }
        return !isBlank(statusCode) && !"0000".equals(statusCode);
    }

    /**
     * Overload for raw HTTP error bodies: any parse failure is logged and replaced by the generic
     * message, so the original HTTP exception remains the cause.
     */
    private String resolveErrorMessage(String responseBody) {
        if (!isBlank(responseBody)) {
            try {
                return resolveErrorMessage(JSON.parseObject(responseBody));
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Parse IM delivery error response failed", e);
                return "IM delivery failed";
            }
        }
        return "IM delivery failed";
    }

    private String resolveErrorMessage(JSONObject jsonObject) {
        return resolveMessage(jsonObject, "IM delivery failed");
    }

    /**
     * Returns the first non-blank value of errorMsg, errorMessage, message, then data.ack.errmsg.
     * If all are blank, it appends statusCode to the default, e.g. {"statusCode":"9001"} yields
     * "IM delivery failed, statusCode=9001".
     */
    private String resolveMessage(JSONObject jsonObject, String defaultMessage) {
        if (jsonObject == null) {
            return defaultMessage;
        }
        String errorMsg = normalizeText(jsonObject.getString("errorMsg"));
        if (!isBlank(errorMsg)) {
            return errorMsg;
        }
        String errorMessage = normalizeText(jsonObject.getString("errorMessage"));
        if (!isBlank(errorMessage)) {
            return errorMessage;
        }
        String message = normalizeText(jsonObject.getString("message"));
        if (!isBlank(message)) {
            return message;
        }
        JSONObject data = jsonObject.getJSONObject("data");
        if (data != null) {
            JSONObject ack = data.getJSONObject("ack");
            if (ack != null) {
                String ackErrMsg = normalizeText(ack.getString("errmsg"));
                if (!isBlank(ackErrMsg)) {
                    return ackErrMsg;
                }
            }
        }
        String statusCode = normalizeText(jsonObject.getString("statusCode"));
        if (!isBlank(statusCode)) {
            return defaultMessage + ", statusCode=" + statusCode;
        }
        return defaultMessage;
    }

    /**
     * The blank check and trim happen first, so a value with surrounding spaces that ends in /v1
     * is still stripped.
     */
    private String stripV1Suffix(String url) {
        String normalizedUrl = requireText(url, "FineAI url不能为空");
        if (normalizedUrl.endsWith("/v1")) {
            return normalizedUrl.substring(0, normalizedUrl.length() - 3);
        }
        return normalizedUrl;
    }

    private String requireText(String value, String message) {
        if (isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    private String normalizeText(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Returns a new list and leaves the caller's list unmodified.
     */
    private List<String> normalizeTextList(List<String> values) {
        if (values == null) {
            return Collections.emptyList();
        }
        return values.stream()
                .filter(value -> !isBlank(value))
                .map(String::trim)
                .collect(Collectors.toList());
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Default transport: whatever HttpRequestUtil.post throws reaches the catch blocks in deliver.
     */
    static class FineImDeliveryHttpExecutor implements ImDeliveryHttpExecutor {

        @Override
        public String post(String url, String requestBody) {
            return HttpRequestUtil.post(url, requestBody);
        }
    }

    /**
     * Holds the parsed reply; deliver reads only reqId, errcode and errmsg from it.
     */
    static class DeliveryResponse {
        private String connectionId;
        private String externalIdentity;
        private String messageType;
        private String reqId;
        private Integer errcode;
        private String errmsg;

        public String getConnectionId() {
            return connectionId;
        }

        public void setConnectionId(String connectionId) {
            this.connectionId = connectionId;
        }

        public String getExternalIdentity() {
            return externalIdentity;
        }

        public void setExternalIdentity(String externalIdentity) {
            this.externalIdentity = externalIdentity;
        }

        public String getMessageType() {
            return messageType;
        }

        public void setMessageType(String messageType) {
            this.messageType = messageType;
        }

        public String getReqId() {
            return reqId;
        }

        public void setReqId(String reqId) {
            this.reqId = reqId;
        }

        public Integer getErrcode() {
            return errcode;
        }

        public void setErrcode(Integer errcode) {
            this.errcode = errcode;
        }

        public String getErrmsg() {
            return errmsg;
        }

        public void setErrmsg(String errmsg) {
            this.errmsg = errmsg;
        }
    }

    /**
     * Transport seam that takes the full URL and JSON body and returns the raw response body.
     */
    interface ImDeliveryHttpExecutor {

        String post(String url, String requestBody);
    }
}
