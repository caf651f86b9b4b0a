package com.solberix.common.api.vo.modify;

/**
 * Host stand-in: the BI platform's SubjectModifyChangesVO, with only the members the plug-in calls.
 */
public class SubjectModifyChangesVO {
    private boolean success;


    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
