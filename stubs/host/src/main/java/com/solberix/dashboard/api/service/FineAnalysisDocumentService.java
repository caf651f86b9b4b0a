package com.solberix.dashboard.api.service;

import com.solberix.burger.api.response.configuration.doc.DocIndexBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.request.report.DocAddRequestBean;

/**
 * Host stand-in: the BI platform's FineAnalysisDocumentService, with only the members the plug-in calls.
 */
public interface FineAnalysisDocumentService {
    DocIndexBean addDoc(DocAddRequestBean requestBean, UserAuthority userAuthority);
}
