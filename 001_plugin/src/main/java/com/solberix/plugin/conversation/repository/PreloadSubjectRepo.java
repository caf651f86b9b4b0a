/*
 * Declares storage for preload subjects keyed by subject id: save and remove, single and batch
 * reads, a description lookup, and whole-table reads, one of which leaves out fields.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;

import java.util.List;

public interface PreloadSubjectRepo {

    void save(PreloadSubjectBean preloadSubject);

    PreloadSubjectBean getPreloadSubject(String subjectId);

    List<PreloadSubjectBean> getPreloadSubjectsWithoutAssociations(List<String> subjects);

    String getSubjectDesc(String subjectId);

    List<PreloadSubjectBean> getAll();

    List<PreloadSubjectBean> getAllWithoutFields();

    List<String> getSubjectIds();

    void remove(String subjectId);
}
