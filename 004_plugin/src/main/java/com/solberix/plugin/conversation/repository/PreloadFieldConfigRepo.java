/*
 * Declares storage for preload field configurations: listing all, lookup by subject id or field
 * id, saving a list, and removal of one field id or a set of them. The overloads taking a
 * DAOContext let a caller run the lookup or save with a context it supplies, such as the one
 * handed to a runDMLAction or runQueryAction lambda.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.fr.stable.db.dao.DAOContext;

import java.util.List;
import java.util.Set;

public interface PreloadFieldConfigRepo {

    List<PreloadFieldConfigBean> getAll();

    List<PreloadFieldConfigBean> getBySubjectId(String subjectId);

    List<PreloadFieldConfigBean> getBySubjectId(DAOContext context, String subjectId);

    PreloadFieldConfigBean getByFieldId(String fieldId);

    void save(List<PreloadFieldConfigBean> preloadFieldConfigBeans);

    void save(DAOContext context, List<PreloadFieldConfigBean> preloadFieldConfigBeans);

    void remove(String fieldId);

    void remove(Set<String> fieldIds);


}
