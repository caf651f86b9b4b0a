package com.solberix.common.impl.service.conf;

import com.solberix.burger.api.request.configuration.subject.SubjectIdsRequestBean;
import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineSubjectService;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's FineSubjectServiceImpl, with only the members the plug-in
 * calls. This host keeps no subjects, so every list is empty and an unknown subject has no items.
 */
public class FineSubjectServiceImpl implements FineSubjectService {

    @Override
    public List<SimpleFolderBean> getUserAnalysisFirstLevelFolders(UserAuthority userAuthority) {
        return new ArrayList<>();
    }

    @Override
    public List<SimpleSubjectBean> getSubjectInfo(SubjectIdsRequestBean request, UserAuthority userAuthority) {
        return new ArrayList<>();
    }

    @Override
    public SubjectItemResponseBean getItemsInSubject(String subjectId, UserAuthority userAuthority) {
        return new SubjectItemResponseBean();
    }
}
