/*
 * Contract each index strategy implements to write one subject's word index under a given
 * directory.
 */
package com.solberix.plugin.conversation.persist.strategy;

import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;

/**
 * 提供可扩展的index持久化策略
 */
public interface WordIndexPersistStrategy {
    void persistWordIndex(SubjectWordIndexBean subjectWordIndexBean, String filePath);
}
