package com.solberix.common.api.service.conf;

import com.solberix.burger.api.request.configuration.table.TableAvailableRequestFilterableBean;
import com.solberix.common.exception.FineEngineException;
import com.solberix.burger.api.request.configuration.pack.FieldRelatedRequestBean;
import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Host stand-in: the BI platform's FinePackageService, with only the members the plug-in calls.
 */
public interface FinePackageService {
    SimpleFolderBean getRelatedFolderInfo(FieldRelatedRequestBean requestBean, UserAuthority userAuthority);

    SimpleFolderBean getFolderFullInfo(String folderId, UserAuthority userAuthority) throws FineEngineException;

    SimpleFolderBean getFirstLevelFoldersForSearch(UserAuthority userAuthority) throws FineEngineException;

    SimpleFolderBean getFolderInfoForField(TableAvailableRequestFilterableBean requestBean, UserAuthority userAuthority) throws FineEngineException;
}
