package com.solberix.dashboard.api.structure.result.preview;

import com.solberix.common.api.result.BIResult;

/**
 * Host stand-in: the BI platform's BIPreviewResult, with only the members the plug-in calls.
 */
public class BIPreviewResult extends BIResult<Object> {
}
