package com.fanruan.datacenter.provider.api.metricset;

import com.fanruan.datacenter.provider.api.bean.resource.folder.DCSimpleFolderBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetAuthorityCheckRequestBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetAuthorityCheckResponseBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetDimensionValuesRequestBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetDimensionValuesResponseBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetStructureBatchRequestBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetStructureBatchResponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Host stand-in: the data center's metric set API, with only the members the plug-in calls.
 */
public interface MetricSetApiProvider {

    DCSimpleFolderBean getMetricSetDataCatalogTree(UserAuthority userAuthority);

    DCMetricSetStructureBatchResponseBean getMetricSetsStructure(DCMetricSetStructureBatchRequestBean request,
                                                                 UserAuthority userAuthority);

    DCMetricSetAuthorityCheckResponseBean checkMetricSetsAuthority(DCMetricSetAuthorityCheckRequestBean request,
                                                                   UserAuthority userAuthority);

    DCMetricSetDimensionValuesResponseBean getMetricSetDimensionValues(DCMetricSetDimensionValuesRequestBean request,
                                                                       UserAuthority userAuthority);
}
