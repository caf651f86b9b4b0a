/*
 * Holds one table's inverted index, mapping each word to the field infos where it occurs.
 */
package com.solberix.plugin.conversation.bean.session.word.index;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WordTableInvertedIndexBean {
	/**
	 * 表ID
	 */
	private String tableId;
	/**
	 * 词索引，倒排索引
	 */
	private Map<String, List<WordFieldInfoBean>> invertedIndexMap = new HashMap<>(16384);

	/**
	 * Keeps the field-initialized map with initial capacity 16384; the all-args constructor
	 * instead stores whatever map it is given.
	 */
	public WordTableInvertedIndexBean(String tableId) {
		this.tableId = tableId;
	}
}
