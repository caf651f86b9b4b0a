package com.solberix.common.api.service.conf;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.burger.api.request.configuration.table.SubjectAnalysisTableAddRequestBean;
import com.solberix.burger.api.response.configuration.table.TableSaveResultBean;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;

import java.util.List;
import java.util.ArrayList;

/**
 * Host stand-in: the BI platform's FineAnalysisTableService, with only the members the plug-in calls.
 */
public class FineAnalysisTableService {

    /**
     * Adds each source table to the subject (a subject created at run time, host.SampleSubjectCell)
     * as an analysis table of the same name, when the host holds that table and the user has rights
     * to it (the sample data set's table); any other table is reported as not saved.
     */
    public List<TableSaveResultBean> addSubjectAnalysisTableInSubjectEdit(SubjectAnalysisTableAddRequestBean request, UserAuthority userAuthority) {
        List<TableSaveResultBean> results = new ArrayList<>();
        if (request != null && request.getSourceTables() != null) {
            for (int i = 0; i < request.getSourceTables().size(); i++) {
                TableSaveResultBean result = new TableSaveResultBean();
                String tableName = request.getSourceTables().get(i).getTableName();
                if (host.SampleData.get().isTable(tableName) && FineSubjectServiceImpl.mayRead(userAuthority)
                        && host.SampleSubjectCell.INSTANCE.addTable(request.getParentId(), host.SampleData.get().getTableName())) {
                    result.setName(host.SampleData.get().getTableName());
                    result.setSuccess(true);
                }
                results.add(result);
            }
        }
        return results;
    }
}
