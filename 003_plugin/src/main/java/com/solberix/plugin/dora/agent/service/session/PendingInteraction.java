/*
 * Lombok data holder with both constructors and a builder for a pending interaction: its
 * InteractionType, an untyped payload, the id of the tool call that raised it, and a nullable
 * creation time.
 */
package com.solberix.plugin.dora.agent.service.session;

import com.solberix.plugin.dora.agent.bean.enums.InteractionType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PendingInteraction {
    private InteractionType type;
    private Object data;        // 具体的交互数据
    private String toolCallId;  // 唤起工具的 ID
    private Long createdAt;
}
