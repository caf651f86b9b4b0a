package com.solberix.common.impl.helper.subject;

import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.common.api.cell.user.authority.UserAuthorityHelper;
import com.solberix.common.api.vo.subject.FineSubjectVO;

/**
 * Host stand-in: the BI platform's FineSubjectHelper, with only the members the plug-in calls.
 */
public class FineSubjectHelper {

    /**
     * The subject as a folder of the subject tree: its id and name.
     */
    public static SimpleFolderBean createSimpleFolderBean(FineSubjectVO subject, UserAuthorityHelper helper) {
        SimpleFolderBean folder = new SimpleFolderBean();
        folder.setId(subject.getId());
        folder.setName(subject.getName());
        return folder;
    }
}
