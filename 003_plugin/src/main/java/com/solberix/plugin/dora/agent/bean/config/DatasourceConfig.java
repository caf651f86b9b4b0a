/*
 * Common contract for datasource configs, each naming its kind through getType.
 */
package com.solberix.plugin.dora.agent.bean.config;

public interface DatasourceConfig {
    String getType();
}
