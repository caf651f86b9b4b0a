/*
 * Declares lookup, save and remove of data tags by tag id or subject id. One getBySubjectId
 * overload takes a caller's DAOContext so it can run inside an action that is already open.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.preload.DataTagBean;
import com.fr.stable.db.dao.DAOContext;

import java.util.List;

public interface DataTagRepo {

    DataTagBean getByTagId(String tagId);

    List<DataTagBean> getAll();

    List<DataTagBean> getBySubjectId(String subjectId);

    List<DataTagBean> getBySubjectId(DAOContext context, String subjectId);

    void save(DataTagBean dataTagBean);

    void remove(String tagId);
}
