/*
 * Declares reads and writes of subject-to-tag links. Each takes the caller's DAOContext so that it
 * joins an action the caller has already opened, as FineDataTagRepo does.
 */
package com.solberix.plugin.conversation.repository;

import com.fr.stable.db.dao.DAOContext;

import java.util.List;
import java.util.Map;

public interface SubjectToTagRepo {

    Map<String, List<String>> getAll(DAOContext context);

    List<String> findTagIdsBySubjectId(DAOContext context, String subjectId);

    List<String> findSubjectIdsByTagId(DAOContext context, String tagId);

    void add(DAOContext context, String subjectId, String tagId);

    void remove(DAOContext context, String subjectId, String tagId);

}
