/*
 * Declares the contract for storing and reading LLM configurations: list, fetch, save and delete
 * by config id, checking and clearing references to a config, and a managed set of calls that take
 * a UserAuthority to list configs by a scope string, create, update and delete them, and check a
 * DoraPermissionCode against a config id and scope.
 */
package com.solberix.plugin.dora.agent.service.llm;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;

import java.util.List;

public interface LLMConfigService {
    List<LLMConfigBean> getAllLLMConfigs();

    LLMConfigBean getLLMConfigById(String configId);

    void saveLLMConfig(LLMConfigBean bean);

    void deleteLLMConfig(String configId);

    boolean isLLMConfigReferenced(String configId);

    void clearLLMConfigReference(String configId);

    List<LLMConfigBean> queryLLMConfigsByScope(String scope, UserAuthority userAuthority);

    String createManagedLLMConfig(LLMConfigBean bean, UserAuthority userAuthority);

    void updateManagedLLMConfig(LLMConfigBean bean, UserAuthority userAuthority);

    void deleteManagedLLMConfig(String configId, UserAuthority userAuthority);

    boolean canDeleteManagedLLMConfig(String configId, UserAuthority userAuthority);

    void checkManagedLLMConfigPermission(String configId, String scope, DoraPermissionCode doraPermissionCode, UserAuthority userAuthority);
}
