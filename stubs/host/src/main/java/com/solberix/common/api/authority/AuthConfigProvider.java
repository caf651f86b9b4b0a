package com.solberix.common.api.authority;

import com.solberix.common.api.bo.basic.BasicTableInfoBO;

import java.util.Optional;

/**
 * Host stand-in: the BI platform's AuthConfigProvider, with only the members the plug-in calls.
 */
public interface AuthConfigProvider {
    Optional<BasicTableInfoBO> getTableInfoByName(String tableName);
}
