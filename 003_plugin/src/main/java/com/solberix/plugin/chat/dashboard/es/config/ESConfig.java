/*
 * Supplies what an Elasticsearch client needs to connect: host, port and optional credentials,
 * behind an accessor so the source of the values can vary.
 */
package com.solberix.plugin.chat.dashboard.es.config;

/**
 * ES连接配置
 */
public interface ESConfig {
    ESConnectConfig getConfig();

    interface ESConnectConfig {
        /**
         * getHostName
         */
        String getHostName();

        /**
         * getPort
         */
        int getPort();

        /**
         * getUsername
         */
        String getUsername();

        /**
         * getPassword
         */
        String getPassword();
    }
}
