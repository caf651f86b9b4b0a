package com.fanruan.datacenter.provider.api;

import com.fanruan.datacenter.provider.api.bean.resource.folder.DCSimpleFolderBean;
import com.fanruan.datacenter.provider.api.metricset.MetricSetApiProvider;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetAuthorityCheckRequestBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetAuthorityCheckResponseBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetDimensionValuesRequestBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetDimensionValuesResponseBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetStructureBatchRequestBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetStructureBatchResponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;

import java.util.ArrayList;

/**
 * Host stand-in: the data center's DataCenterProviderManager, with only the members the plug-in
 * calls. There is no data center here, so the metric set API knows no metric sets: the catalog
 * is an empty root folder and every list is empty.
 */
public class DataCenterProviderManager {

    private static final MetricSetApiProvider EMPTY_METRIC_SET_API = new MetricSetApiProvider() {
        @Override
        public DCSimpleFolderBean getMetricSetDataCatalogTree(UserAuthority userAuthority) {
            DCSimpleFolderBean root = new DCSimpleFolderBean();
            root.setFolders(new ArrayList<>());
            return root;
        }

        @Override
        public DCMetricSetStructureBatchResponseBean getMetricSetsStructure(DCMetricSetStructureBatchRequestBean request,
                                                                            UserAuthority userAuthority) {
            DCMetricSetStructureBatchResponseBean response = new DCMetricSetStructureBatchResponseBean();
            response.setItems(new ArrayList<>());
            return response;
        }

        @Override
        public DCMetricSetAuthorityCheckResponseBean checkMetricSetsAuthority(DCMetricSetAuthorityCheckRequestBean request,
                                                                              UserAuthority userAuthority) {
            DCMetricSetAuthorityCheckResponseBean response = new DCMetricSetAuthorityCheckResponseBean();
            response.setMetricSets(new ArrayList<>());
            return response;
        }

        @Override
        public DCMetricSetDimensionValuesResponseBean getMetricSetDimensionValues(DCMetricSetDimensionValuesRequestBean request,
                                                                                  UserAuthority userAuthority) {
            DCMetricSetDimensionValuesResponseBean response = new DCMetricSetDimensionValuesResponseBean();
            response.setFields(new ArrayList<>());
            return response;
        }
    };

    public static MetricSetApiProvider metricSetApi(DCAPIVersion version) {
        return EMPTY_METRIC_SET_API;
    }
}
