/*
 * Sends one outbound IM message to the FineAI service and turns the reply into an
 * ImDeliveryResultDTO. deliver checks and trims its inputs, builds the URL from the configured
 * FineAI base and serializes a JSON payload. It posts the payload through the
 * ImDeliveryHttpExecutor and reads data.ack from the reply with parseDeliveryResponse. An error
 * envelope in the reply becomes a mapped business exception through FineImBusinessErrorMapper.
 * HTTP status errors and transport failures become IllegalArgumentException or
 * IllegalStateException, with a message taken from the response body where possible.
 */
package com.solberix.plugin.dora.im.service.support;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.solberix.plugin.copilot.config.FineAIConfig;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.solberix.plugin.dora.im.exception.ImBusinessException;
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
	 * Source of the base URL, read again on every deliver call; it is fixed at construction
	 * together with the transport.
	 */
	private final FineAIConfig fineAIConfig;
	private final ImDeliveryHttpExecutor httpExecutor;

	/**
	 * Uses the global config instance and the real HTTP transport; the package-private constructor
	 * below lets tests inject both.
	 */
	public FineImDeliveryClient() {
		this(FineAIConfigImpl.getInstance(), new FineImDeliveryHttpExecutor());
	}

	FineImDeliveryClient(FineAIConfig fineAIConfig, ImDeliveryHttpExecutor httpExecutor) {
		this.fineAIConfig = fineAIConfig;
		this.httpExecutor = httpExecutor;
	}

	@Override
	public ImDeliveryResultDTO deliver(
			String connectionId,
			String externalIdentity,
			String messageType,
			String content,
			String threadId,
			List<String> artifacts,
			List<String> attachments
	) {
		// A blank required field throws IllegalArgumentException before any request is built or
		// sent.
		String normalizedConnectionId = requireText(connectionId, "connectionId 不能为空");
		String normalizedExternalIdentity = requireText(externalIdentity, "externalIdentity 不能为空");
		String normalizedMessageType = requireText(messageType, "messageType 不能为空");
		String normalizedContent = requireText(content, "content 不能为空");
		String normalizedThreadId = normalizeText(threadId);
		// A null list becomes an empty list and blank entries are dropped, so the payload always
		// carries lists for artifacts and attachments.
		List<String> normalizedArtifacts = normalizeTextList(artifacts);
		List<String> normalizedAttachments = normalizeTextList(attachments);
		// Built outside the try block, so a blank configured URL surfaces as the
		// IllegalArgumentException from requireText, not wrapped.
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
			DeliveryResponse response = parseDeliveryResponse(httpExecutor.post(url, requestBody));
			// An absent or zero ack errcode counts as success. Example: errcode 40001 gives
			// success=false with the ack errmsg as errorMessage. messageId is still filled from
			// req_id either way.
			boolean success = response.getErrcode() == null || response.getErrcode() == 0;
			return ImDeliveryResultDTO.builder()
					.success(success)
					.messageId(normalizeText(response.getReqId()))
					.errorMessage(success ? null : normalizeText(response.getErrmsg()))
					.build();
		} catch (HttpStatusCodeException e) {
			String message = resolveErrorMessage(e.getResponseBodyAsString());
			// 400 and 404 are treated as a bad request from the caller (IllegalArgumentException);
			// every other status becomes IllegalStateException. Both keep the message extracted
			// from the error body.
			if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
				FineLoggerFactory.getLogger().error(
						"IM delivery rejected, connectionId={}, status={}",
						normalizedConnectionId,
						e.getStatusCode().value(),
						e
				);
				throw new IllegalArgumentException(message, e);
			}
			FineLoggerFactory.getLogger().error(
					"IM delivery failed, connectionId={}, status={}",
					normalizedConnectionId,
					e.getStatusCode().value(),
					e
			);
			throw new IllegalStateException(message, e);
		} catch (ResourceAccessException e) {
			FineLoggerFactory.getLogger().error(
					"IM delivery timeout, connectionId={}",
					normalizedConnectionId,
					e
			);
			throw new IllegalStateException("IM delivery timeout", e);
		} catch (IllegalArgumentException | IllegalStateException | ImBusinessException e) {
			throw e;
		} catch (Exception e) {
			FineLoggerFactory.getLogger().error(
					"IM delivery failed, connectionId={}",
					normalizedConnectionId,
					e
			);
			throw new IllegalStateException("IM delivery failed", e);
		}
	}

	private String buildDeliveryUrl() {
		return stripV1Suffix(fineAIConfig.getLanguageNeutralFineAIUrl()) + "/im/channels/deliveries";
	}

	private String buildRequestBody(
			String connectionId,
			String externalIdentity,
			String messageType,
			String content,
			String threadId,
			List<String> artifacts,
			List<String> attachments
	) {
		// LinkedHashMap keeps the keys in insertion order in the serialized JSON.
		Map<String, Object> payload = new LinkedHashMap<>();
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
	 * Expects {status, statusCode, data:{connectionId, externalIdentity, messageType,
	 * ack:{errcode, errmsg, headers:{req_id}}}}. The error envelope is checked before data, so a
	 * successful HTTP reply marked as an error still raises a mapped exception. headers is
	 * optional, and reqId is then null.
	 */
	private DeliveryResponse parseDeliveryResponse(String responseBody) {
		if (isBlank(responseBody)) {
			throw new IllegalStateException("IM delivery response is empty");
		}
		JSONObject jsonObject = JSON.parseObject(responseBody);
		if (isErrorResponse(jsonObject)) {
			throw FineImBusinessErrorMapper.map(
					normalizeText(jsonObject.getString("statusCode")),
					resolveErrorMessage(jsonObject)
			);
		}
		JSONObject data = jsonObject.getJSONObject("data");
		if (data == null) {
			throw new IllegalStateException("IM delivery response data is empty");
		}
		JSONObject ack = data.getJSONObject("ack");
		if (ack == null) {
			throw new IllegalStateException("IM delivery ack is empty");
		}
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
	 * A reply is an error if status equals "error" in any case, or if statusCode is non-blank and
	 * not "0000". Example: "IM103" is an error, while "0000" or no code is not unless status says
	 * so. With status "error" and no code, the mapper receives null and uses its UNKNOWN branch.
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
	 * Used for HTTP error bodies. A blank or unparseable body yields the generic message, so the
	 * original HTTP failure is still reported.
	 */
	private String resolveErrorMessage(String responseBody) {
		if (isBlank(responseBody)) {
			return "IM delivery failed";
		}
		try {
			return resolveErrorMessage(JSON.parseObject(responseBody));
		} catch (Exception e) {
			FineLoggerFactory.getLogger().error("Parse IM delivery error response failed", e);
			return "IM delivery failed";
		}
	}

	private String resolveErrorMessage(JSONObject jsonObject) {
		return resolveMessage(jsonObject, "IM delivery failed");
	}

	/**
	 * Tries errorMsg, errorMessage, message and data.ack.errmsg in that order, taking the first
	 * non-blank one. Failing those, it falls back to the default, with any statusCode appended.
	 * Example: only statusCode "IM005" gives "IM delivery failed, statusCode=IM005".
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
	 * Strips exactly the final three characters when the trimmed URL ends with "/v1".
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
	 * Example: [" a ", "", null, "b"] becomes ["a", "b"]. Nulls are removed by the blank filter
	 * before trim runs.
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
	 * Default transport; whatever HttpRequestUtil.post throws reaches the catch blocks in deliver.
	 */
	static class FineImDeliveryHttpExecutor implements ImDeliveryHttpExecutor {

		@Override
		public String post(String url, String requestBody) {
			return HttpRequestUtil.post(url, requestBody);
		}
	}

	/**
	 * Seam that lets tests replace the HTTP call with canned response bodies.
	 */
	interface ImDeliveryHttpExecutor {

		String post(String url, String requestBody);
	}

	/**
	 * Parsed view of the delivery reply. deliver reads only reqId, errcode and errmsg from it.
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
}
