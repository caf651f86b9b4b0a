/*
 * Calls the dashboard widget executor's preview-result operation on runtime classes whose method
 * may be named either getPreviewResult or getPreViewResult. The constructor looks the method up on
 * the class of the service bean registered at that moment, trying the first spelling and then the
 * second. If neither exists, it logs and throws RuntimeException, so the adapter cannot be built.
 * Later calls use the resolved name to pick a direct interface call or a reflective invoke.
 */
package com.solberix.plugin.conversation.service.adapter;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.exception.FineEngineException;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.service.FineWidgetExecutorService;
import com.solberix.dashboard.impl.widget.parameter.Parameters;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.service.StableManager;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Method;

@AutoBind
public class WidgetExecutorServiceAdapter {
    /**
     * Set once in the constructor and never null after it returns normally; only its name and its
     * reflective invoke are used afterwards.
     */
    private Method getPreviewResultMethod;

    public WidgetExecutorServiceAdapter() {
        FineWidgetExecutorService executorService = StableManager.getContext().getServiceBean(FineWidgetExecutorService.class);
        try {
            getPreviewResultMethod = executorService.getClass().getMethod("getPreviewResult", WidgetBean.class, UserAuthority.class, Parameters.class);
        } catch (NoSuchMethodException ex) {
            try {
                getPreviewResultMethod = executorService.getClass().getMethod("getPreViewResult", WidgetBean.class, UserAuthority.class, Parameters.class);
            } catch (NoSuchMethodException e) {
                FineLoggerFactory.getLogger().error("Extract getPreviewResult method error:", e);
                throw new RuntimeException("Extract getPreviewResult method error:", ex);
            }
        }
    }

    /**
     * The service bean is fetched again on every call rather than cached. When the resolved method
     * is the getPreviewResult spelling, the call goes straight through the interface and
     * FineEngineException passes up unchanged. Otherwise any failure of the reflective call,
     * including a wrapped exception thrown by the target, is logged and rethrown as
     * RuntimeException.
     */
    public BIResult getPreviewResult(WidgetBean widgetBean, UserAuthority userAuthority, Parameters parameters) throws FineEngineException {
        FineWidgetExecutorService executorService = StableManager.getContext().getServiceBean(FineWidgetExecutorService.class);
        if (StringUtils.equals(getPreviewResultMethod.getName(), "getPreviewResult")) {
            return executorService.getPreviewResult(widgetBean, userAuthority, parameters);
        } else {
            try {
                return (BIResult) getPreviewResultMethod.invoke(executorService, widgetBean, userAuthority, parameters);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Get Preview Result error:", e);
                throw new RuntimeException(e);
            }
        }
    }
}
