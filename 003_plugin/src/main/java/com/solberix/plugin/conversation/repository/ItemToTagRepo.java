package com.solberix.plugin.conversation.repository;

import com.fr.stable.db.dao.DAOContext;

import java.util.List;
import java.util.Map;

/**
 * Links items, such as subjects, to tag ids, per tag type. Methods that take a DAOContext work in
 * the caller's session, and the context remove must run inside a transaction. The two-argument
 * remove opens its own context and is for subject deletion.
 */
public interface ItemToTagRepo {
    /**
     * 根据标签类型获取所有的itemId和对应的tagIds
     *
     * @param context     DAO上下文
     * @param itemType 标签类型
     * @return itemId到tagIds的映射
     */
    Map<String, List<String>> getAllByType(DAOContext context, String itemType);

    /**
     * 根据itemId(例如subjectId)和标签类型获取对应的tagIds
     *
     * @param context     DAO上下文
     * @param itemId 标签类型
     * @param itemType      itemId
     * @return tagIds
     */
    List<String> findTagIdsByItemId(DAOContext context, String itemId, String itemType);

    /**
     * 根据tagId(语义标签或者数据标签)获取对应的itemIds(例如subjectIds)
     *
     * @param context     DAO上下文
     * @param tagId       标签id
     * @return 例如subjectIds
     */
    List<String> findItemIdsByTagId(DAOContext context, String tagId);

    /**
     * 如果不存在则插入新的tagId
     *
     * @param context     DAO上下文
     * @param itemId 标签类型
     * @param tagId      item id
     * @param itemType          tag id
     */
    void addIfAbsent(DAOContext context, String itemId, String tagId, String itemType);

    /**
     * 需要在事务内执行
     * 删除数据标签或语义标签时，删除对应的所有关联关系
     *
     * @param context     DAO上下文
     * @param itemId 标签类型
     * @param tagId      要删除的itemId
     */
    void remove(DAOContext context, String itemId, String tagId);

    /**
     * 删除数据主题时，删除对应的所有关联关系
     *
     * @param itemId SUBJECT
     * @param tagId      要删除的itemId
     */
    void remove(String itemId, String tagId);
}
