/*
 * Records one place a word occurs: its table, field, word type and alias flag. Tries and inverted
 * indexes keep a list of these per word.
 */
package com.solberix.plugin.conversation.bean.session.word.index;

import com.solberix.plugin.conversation.type.WordType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Objects;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WordFieldInfoBean {
	/**
	 * 表ID
	 */
	private String tableId;
	/**
	 * 字段所有为词的类型
	 */
	private WordType wordType;
	/**
	 * 字段名
	 */
	private String fieldName;
	/**
	 * 字段值
	 */
	private String word;
	/**
	 * 是否为别名
	 */
	private boolean isAlias;

	@Override
	public boolean equals(Object o) {
		// 同一个对象，相等
		if (this == o) {
			return true;
		}
		// 如果比较的对象的Class信息不同时，不相等。可能出现继承关系，或者是其他同类型的类。
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		WordFieldInfoBean that = (WordFieldInfoBean) o;
		// The word itself is left out of equality, so beans for different words in the same table
		// field with equal type and alias flag compare equal.
		return isAlias == that.isAlias && Objects.equals(tableId, that.tableId) && wordType == that.wordType && Objects.equals(fieldName, that.fieldName);
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, so equal beans always give equal hash
		// codes.
		return Objects.hash(tableId, wordType, fieldName, isAlias);
	}
}
