/*
 * Stores data tags and dashboard semantic tags by tag id. Data tags are read one at a time, all at
 * once, or per subject; the per-subject read also has a form that runs in a caller's `DAOContext`.
 * Semantic tags are read all at once or per entry id. Both save methods take a list position,
 * where an index of zero or less puts the tag first, at index 1.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.preload.DataTagBean;
import com.solberix.plugin.conversation.bean.preload.SemanticTagBean;
import com.fr.stable.db.dao.DAOContext;

import java.util.List;

public interface TagRepo {
    /**
     * 根据tag id获取数据标签
     */
    DataTagBean getByTagId(String tagId);

    /**
     * 获取所有的数据标签
     */
    List<DataTagBean> getAllDataTags();

    /**
     * 根据数据主题id获取数据标签
     */
    List<DataTagBean> getBySubjectId(String subjectId);

    /**
     * 根据数据主题id和DAOContext获取数据标签
     */
    List<DataTagBean> getBySubjectId(DAOContext context, String subjectId);

    /**
     * 保存数据标签
     * 如果index<=0，最新的、显示的数据标签将会处在列表的第一位，也即index=1
     */
    void saveDataTagBean(DataTagBean dataTagBean, int index);

    /**
     * 删除数据标签
     */
    void removeDataTagBean(String tagId);

    /**
     * 获取所有的仪表板语义标签
     */
    List<SemanticTagBean> getAllDashboardSemanticTags();

    /**
     * 获取数据主题或仪表板下的所有的仪表板语义标签
     */
    List<SemanticTagBean> getDashboardSemanticTagsByEntryId(String entryId);

    /**
     * 保存仪表板语义标签
     * 如果index<=0，最新的、显示的语义标签将会处在列表的第一位，也即index=1
     */
    void saveDashboardSemanticTag(SemanticTagBean semanticTagBean, int index);

    /**
     * 删除仪表板语义标签
     */
    void removeSemanticTag(String tagId);
}
