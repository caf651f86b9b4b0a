package com.solberix.common.api.service.conf;

import com.solberix.burger.api.bean.configuration.item.ItemIdsBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Host stand-in: the BI platform's FineSubjectModifyService, with only the members the plug-in calls.
 */
public interface FineSubjectModifyService {
    boolean updateGroupName(String folderId, String newName, UserAuthority userAuthority);

    void deleteSubjectItems(ItemIdsBean itemIdsBean, UserAuthority userAuthority);
}
