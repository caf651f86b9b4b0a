/*
 * Exposes one shared Elasticsearch client and a way to close it.
 */
package com.solberix.plugin.chat.dashboard.es.config;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

public interface DashboardESClient {
	/**
	 * 获取ES客户端
	 */
	ElasticsearchClient getClient();

	/**
	 * 关闭客户端
	 */
	void closeClient();
}
