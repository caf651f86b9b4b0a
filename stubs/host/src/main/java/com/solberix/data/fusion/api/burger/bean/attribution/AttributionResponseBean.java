package com.solberix.data.fusion.api.burger.bean.attribution;

/**
 * Host stand-in: the BI platform's AttributionResponseBean, with only the members the plug-in calls.
 */
public class AttributionResponseBean {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private IndexAttributionInfoBean indexAttribution;

    public IndexAttributionInfoBean getIndexAttribution() {
        return indexAttribution;
    }

    public void setIndexAttribution(IndexAttributionInfoBean indexAttribution) {
        this.indexAttribution = indexAttribution;
    }

    private CombinateAttributionInfoBean dimensionAttribution;

    public CombinateAttributionInfoBean getDimensionAttribution() {
        return dimensionAttribution;
    }

    public void setDimensionAttribution(CombinateAttributionInfoBean dimensionAttribution) {
        this.dimensionAttribution = dimensionAttribution;
    }

    private CrossAttributionInfoBean crossAttribution;

    public CrossAttributionInfoBean getCrossAttribution() {
        return crossAttribution;
    }

    public void setCrossAttribution(CrossAttributionInfoBean crossAttribution) {
        this.crossAttribution = crossAttribution;
    }

    private SemanticType semanticType;

    public SemanticType getSemanticType() {
        return semanticType;
    }

    public void setSemanticType(SemanticType semanticType) {
        this.semanticType = semanticType;
    }
}
