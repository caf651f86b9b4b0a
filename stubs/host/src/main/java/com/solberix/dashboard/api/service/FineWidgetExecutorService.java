package com.solberix.dashboard.api.service;

import com.solberix.burger.api.bean.configuration.formula.FormulaValidationBean;
import com.solberix.dashboard.api.bean.widget.field.value.DesignFormulaExpressionBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;
import com.solberix.dashboard.impl.widget.parameter.Parameters;
import com.solberix.dashboard.api.bean.widget.explain.WidgetExplainRequestBean;
import com.solberix.dashboard.impl.widget.parser.explain.result.WidgetExplainFullResult;
import com.solberix.common.impl.service.export.ExportParameter;
import com.solberix.dashboard.api.bean.widget.export.GlobalExportWidgetBean;
import com.solberix.dashboard.export.model.api.BIWorkBook;

/**
 * Host stand-in: the BI platform's FineWidgetExecutorService, with only the members the plug-in calls.
 * host.SampleWidgetExecutor implements it over the sample data set: a member added here goes there too.
 */
public interface FineWidgetExecutorService {
    FormulaValidationBean validateExpression(DesignFormulaExpressionBean expressionBean);

    BIPreviewResult getPreviewResult(WidgetBean widgetBean, UserAuthority userAuthority, Parameters parameters);

    WidgetExplainFullResult getWidgetExplainResult(WidgetExplainRequestBean requestBean, UserAuthority userAuthority);

    BIWorkBook getExcelWidgetDataAdapter(ExportParameter exportParameter, BIWorkBook workBook);

    BIWorkBook exportGlobalExcel(GlobalExportWidgetBean widgetBean, ExportParameter exportParameter, BIWorkBook workBook);
}
