/*
 * Lifecycle and health operations for a single Elasticsearch index.
 */
package com.solberix.plugin.chat.dashboard.es;

public interface ESIndexManager {

    void createIndexIfNotExists();

    boolean isAlive();

    boolean isIndexExists();

    void deleteIndex();

}
