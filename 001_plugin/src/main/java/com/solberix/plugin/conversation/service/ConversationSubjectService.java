/*
 * Declares read access to subjects and their tables. It covers subject items and summaries, fields
 * of published tables, subject and table schema beans, a FineReportPool, filtering subject ids and
 * subject search. Each method takes a UserAuthority.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.solberix.burger.api.request.configuration.search.SearchRequestBean;
import com.solberix.burger.api.response.configuration.search.SearchResultBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;

import java.util.List;

public interface ConversationSubjectService {
    SubjectItemResponseBean getSubjectItem(String subjectId, UserAuthority userAuthority);

    List<SimpleSubjectBean> getSubjectInfoByIds(List<String> subjectIds, UserAuthority userAuthority);

    /**
     * Single-table form, looking up the fields of one published table id inside the given subject.
     */
    List<BusinessFieldBean> getAITableFields(String publishedTableId, String subjectId, UserAuthority userAuthority);
    /**
     * An overload that takes a list of published table ids, followed by the subject id, and
     * returns a list of field lists.
     */
    List<List<BusinessFieldBean>>getAITableFields(List<String> publishedTableIds, String subjectId, UserAuthority userAuthority);
    SubjectSchemaBean loadAllSubjectSchemaBean(String subjectId,UserAuthority userAuthority);
    /**
     * The same as the two-argument form, but with an explicit loadDimensionEnum flag.
     */
    SubjectSchemaBean loadAllSubjectSchemaBean(String subjectId,UserAuthority userAuthority,boolean loadDimensionEnum);
    /**
     * A third schema loader beside the two loadAllSubjectSchemaBean forms; it takes no flag and
     * returns the same SubjectSchemaBean type.
     */
    SubjectSchemaBean  loadPlainSubjectSchemaBean(String subjectId,UserAuthority userAuthority);

    /**
     * Returns the schema of one table, picked by id, within the given subject.
     */
    TableSchemaBean loadTableSchemaBean(String subjectId, String id, UserAuthority userAuthority);

    /**
     * Returns a FineReportPool for a subject, narrowed by table ids, model ids and one widget id.
     */
    FineReportPool getReportPool(String subjectId,UserAuthority authority,List<String> tableIds,List<String> modelIds,String widgetId);

    /**
     * Takes subject ids and returns a String list for the given UserAuthority.
     */
    List<String> filterSubjectByAuth(List<String> subjectIds, UserAuthority userAuthority);

    /**
     * The only method here that declares a checked exception, so callers must catch or rethrow
     * Exception.
     */
    SearchResultBean searchSubject(SearchRequestBean searchInfo, UserAuthority userAuthority) throws Exception;
}
