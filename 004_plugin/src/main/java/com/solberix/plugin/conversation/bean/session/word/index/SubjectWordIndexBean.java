/*
 * Gathers the word indexes built for one subject: per-table prefix tries, suffix tries and
 * inverted indexes, tagged with a word index type and a total index size.
 */
package com.solberix.plugin.conversation.bean.session.word.index;

import com.solberix.plugin.conversation.type.WordIndexType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubjectWordIndexBean {
	private String subjectId;
	private WordIndexType wordIndexType;
	private List<WordTableTrieBean> tablePrefixTrieBeans;
	private List<WordTableTrieBean> tableSuffixTrieBeans;
	private List<WordTableInvertedIndexBean> tableInvertedIndexBeans;
	/**
	 * 索引大小
	 */
	private long indexSize;
}
