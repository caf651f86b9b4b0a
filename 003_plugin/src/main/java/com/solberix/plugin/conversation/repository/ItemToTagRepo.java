package com.solberix.plugin.conversation.repository;

import com.fr.stable.db.dao.DAOContext;

import java.util.List;
import java.util.Map;

/**
 * Links items, such as subjects, to tag ids, per item type. Methods that take a DAOContext work in
 * the caller's session, and the context remove must run inside a transaction. The two-argument
 * remove opens its own context and is for subject deletion.
 */
public interface ItemToTagRepo {
    /**
     * 根据item类型获取所有的itemId和对应的tagIds
     *
     * @param context     DAO上下文
     * @param itemType    item类型
     * @return itemId到tagIds的映射
     */
    Map<String, List<String>> getAllByType(DAOContext context, String itemType);

    /**
     * 根据itemId(例如subjectId)和item类型获取对应的tagIds
     *
     * @param context     DAO上下文
     * @param itemId      itemId
     * @param itemType    item类型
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
     * @param itemId      item id
     * @param tagId       tag id
     * @param itemType    item类型
     */
    void addIfAbsent(DAOContext context, String itemId, String tagId, String itemType);

    /**
     * 需要在事务内执行
     * 删除数据标签或语义标签时，删除对应的所有关联关系
     *
     * @param context     DAO上下文
     * @param itemId      要删除的itemId
     * @param tagId       标签id
     */
    void remove(DAOContext context, String itemId, String tagId);

    /**
     * 删除数据主题时，删除对应的所有关联关系
     *
     * @param itemId 要删除的itemId
     * @param tagId  标签id
     */
    void remove(String itemId, String tagId);
}
