package com.solberix.common.api.service.conf;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.burger.api.request.configuration.table.SubjectAnalysisTableAddRequestBean;
import com.solberix.burger.api.response.configuration.table.TableSaveResultBean;
import java.util.List;
import java.util.ArrayList;

/**
 * Host stand-in: the BI platform's FineAnalysisTableService, with only the members the plug-in calls.
 */
public class FineAnalysisTableService {

    /**
     * This host has no data engine to create analysis tables in, so each table is reported as
     * not saved.
     */
    public List<TableSaveResultBean> addSubjectAnalysisTableInSubjectEdit(SubjectAnalysisTableAddRequestBean request, UserAuthority userAuthority) {
        List<TableSaveResultBean> results = new ArrayList<>();
        if (request != null && request.getSourceTables() != null) {
            for (int i = 0; i < request.getSourceTables().size(); i++) {
                results.add(new TableSaveResultBean());
            }
        }
        return results;
    }
}
