/*
 * Holds the result of one word match: the matched word and the field infos it hit. Both fields are
 * final, so Lombok generates getters but no setters.
 */
package com.solberix.plugin.conversation.bean.session.word.index;

import lombok.Data;

import java.util.List;

@Data
public class WordMatchResultBean {
	/**
	 * 匹配到的词
	 */
	private final String word;
	/**
	 * 该词匹配到的字段信息
	 */
	private final List<WordFieldInfoBean> wordFieldInfoBeans;

	public WordMatchResultBean(String word,
							   List<WordFieldInfoBean> wordFieldInfoBeans) {
		this.word = word;
		this.wordFieldInfoBeans = wordFieldInfoBeans;
	}
}
