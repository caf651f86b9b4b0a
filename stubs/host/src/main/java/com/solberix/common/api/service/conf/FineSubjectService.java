package com.solberix.common.api.service.conf;

import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.burger.api.request.configuration.subject.SubjectIdsRequestBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;

import java.util.List;

/**
 * Host stand-in: the BI platform's FineSubjectService, with only the members the plug-in calls.
 */
public interface FineSubjectService {
    List<SimpleFolderBean> getUserAnalysisFirstLevelFolders(UserAuthority userAuthority);

    List<SimpleSubjectBean> getSubjectInfo(SubjectIdsRequestBean request, UserAuthority userAuthority);

    SubjectItemResponseBean getItemsInSubject(String subjectId, UserAuthority userAuthority);
}
