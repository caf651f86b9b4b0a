package com.solberix.plugin.conversation.bean.session.word.index;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WordTableTrieBean {
	/**
	 * 表ID
	 */
	private String tableId;
	/**
	 * 单词树的根节点，根节点本身不对应任何词
	 */
	private WordTrieNode root = new WordTrieNode();

	/**
	 * Starts with an empty root, like the no-args constructor; the all-args one stores whatever
	 * root is passed.
	 */
	public WordTableTrieBean(String tableId) {
		this.tableId = tableId;
	}
}
