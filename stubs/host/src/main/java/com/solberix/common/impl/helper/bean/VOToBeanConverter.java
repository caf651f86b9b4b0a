package com.solberix.common.impl.helper.bean;

import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.solberix.common.api.vo.table.field.FieldVO;

/**
 * Host stand-in: the BI platform's VOToBeanConverter, with only the members the plug-in calls.
 */
public class VOToBeanConverter {

    /**
     * A field bean with the view object's id, name and type; the name is also the transfer name.
     */
    public static BusinessFieldBean convertFieldVOToBean(FieldVO fieldVO) {
        if (fieldVO == null) {
            return null;
        }
        BusinessFieldBean bean = new BusinessFieldBean();
        bean.setId(fieldVO.getId());
        bean.setName(fieldVO.getName());
        bean.setTransferName(fieldVO.getName());
        bean.setType(fieldVO.getType());
        bean.setEnable(true);
        return bean;
    }
}
