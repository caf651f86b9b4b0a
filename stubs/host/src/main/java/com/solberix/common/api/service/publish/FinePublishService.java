package com.solberix.common.api.service.publish;

import com.solberix.burger.api.request.configuration.publish.ResourcePublishRequestBean;
import com.solberix.burger.api.response.configuration.publish.SubjectPublishResourceInfoBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Host stand-in: the BI platform's FinePublishService, with only the members the plug-in calls.
 */
public interface FinePublishService {

    /**
     * The resources published from the subject named by the request's publish task id.
     */
    SubjectPublishResourceInfoBean getSubjectPublishResource(ResourcePublishRequestBean requestBean,
                                                             UserAuthority userAuthority);
}
