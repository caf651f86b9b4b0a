/*
 * Unchecked exception for an Excel header mismatch. Its message text is looked up from the
 * international provider by key when the exception is constructed.
 */
package com.solberix.plugin.conversation.exception.excel;

import com.solberix.common.api.provider.ProviderFactory;

/**
 * Excel头部信息不匹配异常
 *
 */
public class ExcelHeaderNotMatchException extends RuntimeException {

    private static final long serialVersionUID = -3590826429854672175L;

    public ExcelHeaderNotMatchException() {
        super(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Excel_Header_Not_Match"));
    }

}
