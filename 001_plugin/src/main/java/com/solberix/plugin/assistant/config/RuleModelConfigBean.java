package com.solberix.plugin.assistant.config;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Host and port of the rule model server that AIGeneralLLMConfig stores.
 */
@Data
@NoArgsConstructor
public class RuleModelConfigBean {

    private String host;

    private int port;
}
