package com.fanruan.datacenter.provider.api;

import com.fanruan.datacenter.provider.api.metricset.MetricSetApiProvider;

/**
 * Host stand-in: the data center's DataCenterProviderManager, with only the members the plug-in
 * calls. The data center is not rebuilt: its metric set API answers from the sample data set
 * (host.SampleDataCenter), whose one metric set stands over the sample table.
 */
public class DataCenterProviderManager {

    public static MetricSetApiProvider metricSetApi(DCAPIVersion version) {
        return host.SampleDataCenter.INSTANCE;
    }
}
