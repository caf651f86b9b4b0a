package com.solberix.common.api.service.conf;

import com.solberix.burger.api.response.configuration.model.index.IndexCalculateResultBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Host stand-in: the BI platform's PublicDataIndexService, with only the members the plug-in calls.
 */
public interface PublicDataIndexService {
    IndexCalculateResultBean getIndexResult(String indexId, UserAuthority userAuthority);
}
