package com.solberix.common.impl.cell.implement;

import com.solberix.common.api.bo.basic.BasicSubjectInfoBO;
import com.solberix.common.api.bo.structure.ModifyContext;
import com.solberix.common.api.exception.ConfigException;
import com.solberix.common.api.structure.subject.SubjectCreateInfo;

/**
 * Host stand-in: the BI platform's SubjectCellSaveProvider, with only the members the plug-in calls.
 */
public class SubjectCellSaveProvider {

    /**
     * Adds the subject under the parent id (null: at the top); an id already taken is refused.
     */
    public void addSubject(SubjectCreateInfo info, String parentId, ModifyContext context) throws ConfigException {
        BasicSubjectInfoBO subject = new BasicSubjectInfoBO(info.getId(), info.getName(), parentId, info.getCreator(),
                info.getType(), info.getConfigCreatedTime());
        if (info.getId() == null || CellConfProvider.SUBJECTS.putIfAbsent(info.getId(), subject) != null) {
            throw new ConfigException("subject exists: " + info.getId());
        }
    }
}
