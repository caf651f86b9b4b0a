/*
 * Declares storage for preload subjects keyed by subject id: saving one subject, lookup, listing
 * with or without their fields, and removal.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;

import java.util.List;

public interface PreloadSubjectRepo {

    void save(PreloadSubjectBean preloadSubjectBean);

    PreloadSubjectBean getPreloadSubject(String subjectId);

    List<PreloadSubjectBean> getAll();

    List<PreloadSubjectBean> getAllWithoutFields();

    void remove(String subjectId);
}
