package com.solberix.data.fusion.api.bean.index.filter;

import com.solberix.data.fusion.impl.helper.IndexFilterToFilterEOVisitor;
import com.solberix.expression.api.view.FilterExpressionView;

import java.util.Optional;

/**
 * Host stand-in: the BI platform's IndexFilterBean, with only the members the plug-in calls. A filter on
 * the rows of an index; the stand-in knows no filter kinds of its own, so a plain filter gives no condition.
 */
public class IndexFilterBean {

    public Optional<FilterExpressionView> accept(IndexFilterToFilterEOVisitor visitor) {
        return Optional.empty();
    }
}
