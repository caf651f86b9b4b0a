/*
 * Trie node with one child per string key; a node that ends a word sets the end flag and collects
 * every field info recorded for that word.
 */
package com.solberix.plugin.conversation.bean.session.word.index;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WordTrieNode {
	private Map<String, WordTrieNode> children = new HashMap<>();
	// 如果一个单词在数据集中出现多次，它将会有多个对应的WordFieldInfoBean
	private List<WordFieldInfoBean> fieldInfoBeans = new ArrayList<>();
	private boolean isEndOfWord = false;
}
