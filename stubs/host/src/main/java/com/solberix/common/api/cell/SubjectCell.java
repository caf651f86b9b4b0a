package com.solberix.common.api.cell;

import com.solberix.common.api.vo.modify.SubjectModifyChangesVO;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.common.api.cell.user.authority.UserAuthority;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Host stand-in: the BI platform's SubjectCell, with only the members the plug-in calls.
 */
public interface SubjectCell {
    void addSubject(FineSubjectVO subjectVO, String parentId, UserAuthority userAuthority);

    SubjectModifyChangesVO removeSubject(String subjectId, UserAuthority userAuthority);

    Map<String, Optional<FineSubjectVO>> getSubject(List<String> subjectIds, UserAuthority userAuthority);
}
