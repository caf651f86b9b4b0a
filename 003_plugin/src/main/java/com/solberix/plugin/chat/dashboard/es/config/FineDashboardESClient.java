/*
 * Builds an Elasticsearch client from the connection settings of the ESConfig bean, wrapping a
 * low-level REST client in a Jackson-backed transport. Both clients are created during field
 * initialization, so the ESConfig bean must be resolvable when this class is constructed, and the
 * settings are read only then. closeClient shuts down both clients and logs failures instead of
 * rethrowing them.
 */
package com.solberix.plugin.chat.dashboard.es.config;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineDashboardESClient implements DashboardESClient {
	/**
	 * Field order matters here, because client wraps restClient and needs it to be initialized
	 * first.
	 */
	private final RestClient restClient = getRestClient();
	private final ElasticsearchClient client = new ElasticsearchClient(
			new RestClientTransport(restClient, new JacksonJsonpMapper()));


	@Override
	public ElasticsearchClient getClient() {
		return client;
	}

	@Override
	public void closeClient() {
		// Each close has its own try, so a failure on the first still lets the second run.
		try {
			restClient.close();
		} catch (IOException e) {
			FineLoggerFactory.getLogger().error("close es client error : ", e);
		}
		try {
			client.close();
		} catch (IOException e) {
			FineLoggerFactory.getLogger().error("close es client error : ", e);
		}
	}

	@NotNull
	private RestClient getRestClient() {
		ESConfig.ESConnectConfig esConnectConfig = ConversationContext.getBean(ESConfig.class).getConfig();
		// A non-empty username turns on basic authentication for any host and realm, with a fixed
		// 30-second keep-alive. An empty username gives a plain client with no credentials.
		if (StringUtils.isNotEmpty(esConnectConfig.getUsername())) {
			return RestClient.builder(new HttpHost(esConnectConfig.getHostName(), esConnectConfig.getPort()))
					.setHttpClientConfigCallback(httpAsyncClientBuilder -> {
						CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
						credentialsProvider.setCredentials(AuthScope.ANY,
								new UsernamePasswordCredentials(esConnectConfig.getUsername(), esConnectConfig.getPassword()));
						return httpAsyncClientBuilder.setDefaultCredentialsProvider(credentialsProvider)
								.setKeepAliveStrategy((response, context) -> 30000L);
					}).build();
		}
		return RestClient.builder(new HttpHost(esConnectConfig.getHostName(), esConnectConfig.getPort())).build();
	}
}
