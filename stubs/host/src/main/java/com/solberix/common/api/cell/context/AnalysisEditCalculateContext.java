/*
 * Holds one calculation's user authority, limit info, page configuration, engine context and cache
 * strategy. Each setter returns this, so calls can be chained. Each getter returns the last value
 * set, or null if none was set.
 */
package com.solberix.common.api.cell.context;

import com.solberix.api.operator.CacheStrategyType;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.table.page.AnalysisEditLimitVO;
import com.solberix.common.api.vo.table.page.ConfPageVO;
import com.solberix.context.engine.EngineContext;

/**
 * Host stand-in: the BI platform's AnalysisEditCalculateContext, with only the members the plug-in calls.
 */
public class AnalysisEditCalculateContext {
    private UserAuthority userAuthority;
    private AnalysisEditLimitVO limitInfo;
    private ConfPageVO confPageInfo;
    private EngineContext engineContext;
    private CacheStrategyType cacheStrategyType;

    public AnalysisEditCalculateContext setUserAuthority(UserAuthority userAuthority) {
        this.userAuthority = userAuthority;
        return this;
    }

    public AnalysisEditCalculateContext setLimitInfo(AnalysisEditLimitVO limitInfo) {
        this.limitInfo = limitInfo;
        return this;
    }

    public AnalysisEditCalculateContext setConfPageInfo(ConfPageVO confPageInfo) {
        this.confPageInfo = confPageInfo;
        return this;
    }

    public AnalysisEditCalculateContext setEngineContext(EngineContext engineContext) {
        this.engineContext = engineContext;
        return this;
    }

    public AnalysisEditCalculateContext setCacheStrategyType(CacheStrategyType cacheStrategyType) {
        this.cacheStrategyType = cacheStrategyType;
        return this;
    }

    public UserAuthority getUserAuthority() {
        return userAuthority;
    }

    public AnalysisEditLimitVO getLimitInfo() {
        return limitInfo;
    }

    public ConfPageVO getConfPageInfo() {
        return confPageInfo;
    }

    public EngineContext getEngineContext() {
        return engineContext;
    }

    public CacheStrategyType getCacheStrategyType() {
        return cacheStrategyType;
    }
}
