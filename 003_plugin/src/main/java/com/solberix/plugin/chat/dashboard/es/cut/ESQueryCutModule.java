/*
 * Contract for checking that the analyzer is available and for splitting query text into tokens.
 */
package com.solberix.plugin.chat.dashboard.es.cut;

import java.util.List;

public interface ESQueryCutModule {

	/**
	 * ES检查分析器是否存在
	 *
	 */
	void checkReady();

	/**
	 * 用ES分析器分词
	 *
	 */
	List<String> cut(String query);
}
