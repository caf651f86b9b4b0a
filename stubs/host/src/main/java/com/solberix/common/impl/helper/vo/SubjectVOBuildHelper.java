package com.solberix.common.impl.helper.vo;

import com.solberix.common.api.bo.basic.BasicSubjectInfoBO;
import com.solberix.common.api.vo.subject.FineSubjectVO;

/**
 * Host stand-in: the BI platform's SubjectVOBuildHelper, with only the members the plug-in calls.
 */
public class SubjectVOBuildHelper {

    /**
     * The id of the user's own analysis root subject, derived from the user id alone.
     */
    public static String createMyAnalysisId(String userId) {
        return "my_analysis_" + userId;
    }

    public static FineSubjectVO createFineSubjectVO(BasicSubjectInfoBO subject) {
        return new FineSubjectVO().setId(subject.getId()).setName(subject.getName()).setPid(subject.getPid())
                .setCreatorId(subject.getCreator()).setType(subject.getType()).setInitTime(subject.getCreateTime());
    }
}
