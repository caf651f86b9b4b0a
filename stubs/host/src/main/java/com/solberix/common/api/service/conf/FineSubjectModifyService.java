package com.solberix.common.api.service.conf;

import com.solberix.burger.api.bean.configuration.item.ItemIdsBean;
import com.solberix.burger.api.request.configuration.pack.ResourceNameUpdateRequestBean;
import com.solberix.burger.api.request.configuration.subject.SubjectCopyRequestBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Host stand-in: the BI platform's FineSubjectModifyService, with only the members the plug-in calls.
 */
public interface FineSubjectModifyService {
    boolean updateGroupName(String folderId, String newName, UserAuthority userAuthority);

    void deleteSubjectItems(ItemIdsBean itemIdsBean, UserAuthority userAuthority);

    void deleteSubjectItemsInSubjectEdit(ItemIdsBean itemIdsBean, UserAuthority userAuthority);

    SimpleSubjectBean copySubjectInSubjectEdit(SubjectCopyRequestBean requestBean, UserAuthority userAuthority);

    SimpleSubjectBean addSubjectInfo(String folderId, int index, UserAuthority userAuthority);

    void renameSubjectInfo(String subjectId, ResourceNameUpdateRequestBean requestBean, UserAuthority userAuthority);
}
