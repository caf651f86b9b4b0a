/*
 * Request body for a chat message sent to a published agent from an external channel session.
 */
package com.solberix.plugin.dora.controller.request;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class OpenClawAgentChatRequest {

	@NotBlank(message = "publishedAgentId cannot be empty")
	private String publishedAgentId;

	@NotBlank(message = "externalSessionKey cannot be empty")
	private String externalSessionKey;

	private String queryId;

	@NotBlank(message = "userMessage cannot be empty")
	private String userMessage;

	@NotBlank(message = "channelType cannot be empty")
	private String channelType;

	private String traceId;

	private String locale;
}
