package com.solberix.burger.api.bean.configuration.concern;

import java.util.List;

/**
 * Host stand-in: the BI platform's ConcernInfoBean, with only the members the plug-in calls.
 */
public class ConcernInfoBean {
    private List<ConcernSideInfoBean> pair;

    public List<ConcernSideInfoBean> getPair() {
        return pair;
    }
}
