/*
 * Gives index managers shared Elasticsearch operations: a ping check, an index existence check and
 * index deletion, all aimed at the name each subclass returns from getIndexName. The client is
 * fetched from the DashboardESClient bean when an instance is constructed, so that bean must
 * already be registered in ConversationContext. The ping and existence checks log any failure and
 * return false, so a caller cannot tell a failed request from a dead cluster or a missing index.
 */
package com.solberix.plugin.chat.dashboard.es;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.indices.DeleteIndexResponse;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;

import com.solberix.plugin.chat.dashboard.es.config.DashboardESClient;
import com.solberix.plugin.chat.dashboard.exception.es.ESNotAliveException;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.fr.log.FineLoggerFactory;

/**
 * @description: 抽象索引管理
 */
public abstract class AbstractESIndexManager implements ESIndexManager{

    /**
     * A JSON mapper shared with subclasses.
     */
    protected final JacksonJsonpMapper mapper = new JacksonJsonpMapper();

    protected final ElasticsearchClient client = ConversationContext.getBean(DashboardESClient.class).getClient();

    @Override
    public boolean isAlive() {
        try {
            client.ping();
            return true;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean isIndexExists() {
        try {
            // The exists call returns a boolean response, and value() unwraps it.
            return client.indices().exists(e -> e.index(getIndexName())).value();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void deleteIndex() {
        // A failed ping throws ESNotAliveException before any delete request is sent. Errors
        // raised by the delete itself are only logged and never reach the caller.
        boolean alive = isAlive();
        if (!alive) {
            throw new ESNotAliveException();
        }

        try {
            DeleteIndexResponse deleteIndexResponse = client.indices().delete(e -> e.index(getIndexName()));
            // When acknowledged is false, the cluster did not confirm the deletion. This case is
            // logged rather than thrown.
            if (deleteIndexResponse.acknowledged()) {
                FineLoggerFactory.getLogger().info("delete index success");
            } else {
                FineLoggerFactory.getLogger().error("delete index failed", deleteIndexResponse.toString());
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("delete index error", e);
        }
    }

    /**
     * The index that every operation in this class targets.
     */
    abstract public String getIndexName();

}
