package com.solberix.data.fusion.api.burger.bean.attribution;

/**
 * Host stand-in: the BI platform's CombinedAttributionOperationInfoBean, with only the members the plug-in calls.
 */
public class CombinedAttributionOperationInfoBean extends AttributionOperationInfoBean {
    private AttributionOperationInfoBean left;

    public AttributionOperationInfoBean getLeft() {
        return left;
    }

    public void setLeft(AttributionOperationInfoBean left) {
        this.left = left;
    }

    private AttributionOperationInfoBean right;

    public AttributionOperationInfoBean getRight() {
        return right;
    }

    public void setRight(AttributionOperationInfoBean right) {
        this.right = right;
    }

    private OperationType operationType;

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }
}
