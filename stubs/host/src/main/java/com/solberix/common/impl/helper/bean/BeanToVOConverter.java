package com.solberix.common.impl.helper.bean;

import com.solberix.common.api.vo.table.page.ConfPageVO;

/**
 * Host stand-in: the BI platform's BeanToVOConverter, with only the members the plug-in calls.
 */
public class BeanToVOConverter {
    public static ConfPageVO convertConfPageToVO(ConfPageBeanBuildHelper.ConfPageBean pageBean) {
        ConfPageVO pageVO = new ConfPageVO();
        pageVO.setPageIndex(pageBean.getPageIndex());
        pageVO.setPageSize(pageBean.getPageSize());
        return pageVO;
    }
}
