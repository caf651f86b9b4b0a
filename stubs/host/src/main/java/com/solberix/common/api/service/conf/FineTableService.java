package com.solberix.common.api.service.conf;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.burger.api.request.configuration.table.TableNamesRequestBean;
import com.solberix.burger.api.bean.configuration.table.BusinessTableBean;
import com.solberix.burger.api.request.configuration.ResourceIdsRequestBean;
import com.solberix.common.exception.FineEngineException;
import java.util.List;
import java.util.ArrayList;
import java.util.Arrays;
import com.solberix.burger.api.request.configuration.table.TableConfigPreviewRequestBean;
import com.solberix.burger.api.response.configuration.table.SimplePageInfoBean;
import com.solberix.burger.api.response.configuration.table.TablePagePreviewInfoResponseBean;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;
import host.SampleData;
import host.SampleEngineTableService;

/**
 * Host stand-in: the BI platform's FineTableService, with only the members the plug-in calls.
 */
public class FineTableService {

    /**
     * The named business tables the user may see: of the sample data set (host.SampleData), its
     * one table.
     */
    public List<BusinessTableBean> getTableBeans(TableNamesRequestBean request, UserAuthority userAuthority) {
        List<BusinessTableBean> tables = new ArrayList<>();
        SampleData data = SampleData.get();
        if (request != null && request.getTableNames() != null && FineSubjectServiceImpl.mayRead(userAuthority)
                && request.getTableNames().stream().anyMatch(data::isTable)) {
            BusinessTableBean table = new BusinessTableBean();
            table.setName(data.getTableName());
            table.setTransferName(data.getTableTransferName());
            tables.add(table);
        }
        return tables;
    }

    /**
     * A page of the table's rows (those holding the keyword, when one is given), with the page
     * info; an unknown table or a user without rights gets no rows.
     */
    public TablePagePreviewInfoResponseBean getTablePagePreviewInfoResponseBean(TableConfigPreviewRequestBean request, UserAuthority userAuthority) {
        TablePagePreviewInfoResponseBean response = new TablePagePreviewInfoResponseBean();
        SampleData data = SampleData.get();
        List<Object[]> rows = data.isTable(request.getTableName()) && FineSubjectServiceImpl.mayRead(userAuthority)
                ? data.search(request.getKeyword()) : new ArrayList<>();
        int limit = request.getLimit() > 0 ? request.getLimit() : request.getPageSize();
        List<List<Object>> page = new ArrayList<>();
        for (Object[] row : SampleData.page(rows, request.getPageIndex(), limit)) {
            page.add(new ArrayList<>(Arrays.asList(row)));
        }
        response.setData(page);
        response.setPageInfo(SimplePageInfoBean.create(rows.size(), limit, Math.max(request.getPageIndex(), 1)));
        response.setAllFields(new SampleEngineTableService().getFieldBeansByTableName(request.getTableName(), userAuthority));
        return response;
    }

    /**
     * Records that the tables were visited (for the host's recently-used list); this host keeps no
     * business tables, so there is nothing to record.
     */
    public void recordTableVisit(ResourceIdsRequestBean requestBean) throws FineEngineException {
    }
}
