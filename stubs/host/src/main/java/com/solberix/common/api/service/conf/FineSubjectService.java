package com.solberix.common.api.service.conf;

import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;

import java.util.List;

/**
 * Host stand-in: the BI platform's FineSubjectService, with only the members the plug-in calls.
 */
public interface FineSubjectService {
    List<SimpleFolderBean> getUserAnalysisFirstLevelFolders(UserAuthority userAuthority);
}
