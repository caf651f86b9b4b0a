package com.solberix.common.impl.transform.strategy;

/**
 * Host stand-in: the BI platform's DataTransformer, with only the members the plug-in calls.
 */
public interface DataTransformer {
    String getTransformData(Object data);
}
