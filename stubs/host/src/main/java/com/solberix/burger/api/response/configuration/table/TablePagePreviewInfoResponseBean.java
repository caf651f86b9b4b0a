package com.solberix.burger.api.response.configuration.table;

import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's TablePagePreviewInfoResponseBean, with only the members the plug-in calls.
 */
public class TablePagePreviewInfoResponseBean implements Cloneable {
    private List<List<Object>> data;
    private SimplePageInfoBean pageInfo;
    private List<BusinessFieldBean> allFields;

    public List<BusinessFieldBean> getAllFields() {
        return allFields;
    }

    public void setAllFields(List<BusinessFieldBean> allFields) {
        this.allFields = allFields;
    }

    public List<List<Object>> getData() {
        return data;
    }

    public void setData(List<List<Object>> data) {
        this.data = data;
    }

    public SimplePageInfoBean getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(SimplePageInfoBean pageInfo) {
        this.pageInfo = pageInfo;
    }

    /**
     * A shallow copy: the lists and the page info are shared.
     */
    @Override
    public TablePagePreviewInfoResponseBean clone() {
        try {
            return (TablePagePreviewInfoResponseBean) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
