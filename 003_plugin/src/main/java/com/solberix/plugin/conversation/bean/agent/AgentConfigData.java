/*
 * Mutable Lombok config of an enabled flag and an agent list; no-argument construction leaves the
 * list null.
 */
package com.solberix.plugin.conversation.bean.agent;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentConfigData {
    private boolean enabled;
    private List<AgentConfigItem> agents;
}
