package com.solberix.common.api.service.conf;

import com.solberix.burger.api.request.configuration.model.BIBusinessModelAddRequestBean;
import com.solberix.burger.api.response.configuration.model.SimpleBusinessModelInfoBean;
import com.solberix.burger.api.response.model.BIBusinessModelIndexBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.model.BIBusinessModelVO;
import java.util.List;

/**
 * Host stand-in: the BI platform's SolbeRixBusinessModelService, with only the members the plug-in calls.
 */
public interface SolbeRixBusinessModelService {
    List<BIBusinessModelIndexBean> addModelInSubject(BIBusinessModelAddRequestBean requestBean, UserAuthority userAuthority);

    SimpleBusinessModelInfoBean getModelStructure(String modelId, UserAuthority userAuthority);

    BIBusinessModelVO getModelVOWithoutAuth(String modelId);
}
