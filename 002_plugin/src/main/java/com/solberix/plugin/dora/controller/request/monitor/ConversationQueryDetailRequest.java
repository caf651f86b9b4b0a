/*
 * Names one query within one session so that its details can be fetched.
 */
package com.solberix.plugin.dora.controller.request.monitor;

import lombok.Data;

@Data
public class ConversationQueryDetailRequest {

    private String sessionId;

    private String queryId;
}
