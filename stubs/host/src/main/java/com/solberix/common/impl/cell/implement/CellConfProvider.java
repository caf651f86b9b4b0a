package com.solberix.common.impl.cell.implement;

import com.solberix.common.api.bo.basic.BasicSubjectInfoBO;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the BI platform's CellConfProvider, with only the members the plug-in calls.
 */
public class CellConfProvider {

    /**
     * The subjects of the stand-in engine, by id, kept in memory; SubjectCellSaveProvider adds to it.
     */
    static final Map<String, BasicSubjectInfoBO> SUBJECTS = new ConcurrentHashMap<>();

    public Optional<BasicSubjectInfoBO> getSubject(String subjectId) {
        return subjectId == null ? Optional.empty() : Optional.ofNullable(SUBJECTS.get(subjectId));
    }
}
