/*
 * Tokenizes query text by calling the Elasticsearch analyze API against the dashboard index.
 * checkReady sends a fixed probe through the Chinese analyzer, so a missing index or analyzer
 * shows up early as an exception. cut picks an analyzer from the configured default language and
 * returns the token strings in response order. Both methods wrap IOException in RuntimeException.
 */
package com.solberix.plugin.chat.dashboard.es.cut;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.indices.AnalyzeRequest;
import co.elastic.clients.elasticsearch.indices.AnalyzeResponse;
import co.elastic.clients.elasticsearch.indices.analyze.AnalyzeToken;

import com.solberix.plugin.chat.dashboard.es.config.DashboardESClient;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.i18n.config.ConversationLanguageConfig;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * ES扩展的AI search分词器
 */
@AutoBind
public class FineESQueryCutModule implements ESQueryCutModule {
	/**
	 * Resolved once at construction, so the DashboardESClient bean must be registered before this
	 * class is built.
	 */
	private final ElasticsearchClient client = ConversationContext.getBean(DashboardESClient.class).getClient();

	private static final String INDEX_NAME = "chatbi_dashboard_converted";
	private static final String CN_CUT_ANALYZER = "ai_search_analyzer";
	private static final String EN_CUT_ANALYZER = "english_analyzer";
	private static final String ANALYZER_CHECK_TEXT = "ready_check";


	@Override
	public void checkReady() {
		AnalyzeRequest request = AnalyzeRequest.of(r -> r
				.index(INDEX_NAME)
				.analyzer(CN_CUT_ANALYZER)
				.text(ANALYZER_CHECK_TEXT)
		);
		try {
			// The response is discarded, because only whether the call succeeds matters.
			client.indices().analyze(request);
		} catch (IOException e) {
			throw new RuntimeException("Failed to check dashboard query analyzer", e);
		}
	}

	@Override
	public List<String> cut(String query) {
		AnalyzeRequest request = AnalyzeRequest.of(r -> r
				.index(INDEX_NAME)
				.analyzer(getQueryAnalyzer())
				.text(query)
		);
		try {
			AnalyzeResponse response = client.indices().analyze(request);
			List<AnalyzeToken> tokens = response.tokens();
			// Only the token text is kept; offsets, positions and token types are dropped.
			return tokens.stream().map(AnalyzeToken::token).collect(Collectors.toList());
		} catch (IOException e) {
			throw new RuntimeException("Failed to cut query: " + query, e);
		}
	}

	/**
	 * 获取适合当前环境的分析器
	 *
	 */
	private String getQueryAnalyzer() {
		// The match is exact: zh-CN equals Locale.CHINA and en-US equals Locale.US. Tags such as
		// zh or en-GB, or any other tag, fall back to the Chinese analyzer.
		Locale locale = Locale.forLanguageTag(ConversationLanguageConfig.getInstance().getDefaultLanguage());
		if (Locale.CHINA.equals(locale)) {
			return CN_CUT_ANALYZER;
		}
		if (Locale.US.equals(locale)) {
			return EN_CUT_ANALYZER;
		}
		return CN_CUT_ANALYZER;
	}
}
