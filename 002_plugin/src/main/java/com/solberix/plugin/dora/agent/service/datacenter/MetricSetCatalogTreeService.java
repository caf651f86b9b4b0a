/*
 * Declares the lookup that returns a DirectoryNodeBean tree of selectable metric sets for the
 * given UserAuthority.
 */
package com.solberix.plugin.dora.agent.service.datacenter;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.data.fusion.api.burger.bean.directory.DirectoryNodeBean;

public interface MetricSetCatalogTreeService {

    DirectoryNodeBean getSelectableMetricSetTree(UserAuthority userAuthority);
}
