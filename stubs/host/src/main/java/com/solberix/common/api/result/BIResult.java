package com.solberix.common.api.result;

/**
 * Host stand-in: the BI platform's BIResult, with only the members the plug-in calls.
 */
public class BIResult<T> {

    /**
     * Kind of a BI result; a grouped (aggregated) result is BIGROUP.
     */
    public enum ResultType {
        BIGROUP
    }

    private ResultType resultType;

    public ResultType getResultType() {
        return resultType;
    }

    public void setResultType(ResultType resultType) {
        this.resultType = resultType;
    }
}
