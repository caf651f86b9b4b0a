/*
 * Lombok data holder with a builder for a pending turn: message id, the user's query text, and a
 * nullable boxed creation time.
 */
package com.solberix.plugin.dora.agent.service.session;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PendingTurn {
    private String messageId;
    private String userQuery;
    private Long createdAt;
}
