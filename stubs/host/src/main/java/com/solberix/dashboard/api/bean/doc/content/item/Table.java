package com.solberix.dashboard.api.bean.doc.content.item;

import com.solberix.dashboard.api.bean.doc.attr.TableAttr;
import com.solberix.dashboard.api.bean.doc.content.DocContentBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's Table, with only the members the plug-in calls.
 */
public class Table extends DocContentBean {
    private TableAttr attrs;

    public TableAttr getAttrs() {
        return attrs;
    }

    public void setAttrs(TableAttr attrs) {
        this.attrs = attrs;
    }

    private List<DocContentBean> content;

    public List<DocContentBean> getContent() {
        return content;
    }

    public void setContent(List<DocContentBean> content) {
        this.content = content;
    }
}
