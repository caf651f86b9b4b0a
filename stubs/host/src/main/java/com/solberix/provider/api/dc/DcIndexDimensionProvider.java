package com.solberix.provider.api.dc;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.provider.api.dc.structure.DimensionDataInfo;
import com.solberix.provider.api.dc.structure.DimensionInfo;
import com.solberix.provider.api.dc.structure.IndexDimensionInfo;
import com.solberix.provider.api.dc.structure.IndexInfo;
import com.solberix.provider.api.dc.structure.LocationInfo;
import com.solberix.provider.api.dc.structure.PageInfo;

import java.util.List;
import java.util.Optional;

/**
 * Host stand-in: the BI platform's DcIndexDimensionProvider, with only the members the plug-in calls.
 */
public interface DcIndexDimensionProvider {
    Optional<IndexInfo> getIndex(String indexId);

    Optional<DimensionInfo> getDimension(String dimensionId);

    Optional<DimensionDataInfo> getDimensionData(String dimensionId, PageInfo pageInfo, UserAuthority userAuthority);

    List<IndexDimensionInfo> getAllRelatedIndexDimensions();

    LocationInfo[] getIndexLocation(String indexId);

    LocationInfo[] getDimensionLocation(String dimensionId);
}
