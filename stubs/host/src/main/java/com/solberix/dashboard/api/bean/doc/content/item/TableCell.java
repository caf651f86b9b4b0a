package com.solberix.dashboard.api.bean.doc.content.item;

import com.solberix.dashboard.api.bean.doc.attr.TableCellAttr;
import com.solberix.dashboard.api.bean.doc.content.DocContentBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's TableCell, with only the members the plug-in calls.
 */
public class TableCell extends DocContentBean {
    private TableCellAttr attrs;

    public TableCellAttr getAttrs() {
        return attrs;
    }

    public void setAttrs(TableCellAttr attrs) {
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
