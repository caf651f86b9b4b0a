package com.solberix.common.api.cell.model;

import com.solberix.common.api.vo.model.business.BusinessModelItemIdsVO;
import com.solberix.common.api.cell.user.authority.UserAuthority;

import java.util.Optional;

/**
 * Host stand-in: the BI platform's DcBusinessModelCell, with only the members the plug-in calls.
 */
public interface DcBusinessModelCell {
    Optional<BusinessModelItemIdsVO> getRelateIndexAndDimensionById(String id, int type, UserAuthority userAuthority);
}
