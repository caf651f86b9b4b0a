/*
 * Declares get, update, existence and test calls for an LLMConfBean, and set, get and test calls
 * for a RuleModelConfigBean. Both test calls return boolean.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.plugin.assistant.config.LLMConfBean;
import com.solberix.plugin.assistant.config.RuleModelConfigBean;

public interface LLMConfService {

    LLMConfBean getLLMConf();

    void updateLLMConf(LLMConfBean conf);

    boolean isLLMConfExist();

    void setRuleModel(RuleModelConfigBean roleModelConfig);

    RuleModelConfigBean getRuleModel();

    boolean testRoleModelConf(RuleModelConfigBean conf);

    boolean testLLMConf(LLMConfBean conf);
}
