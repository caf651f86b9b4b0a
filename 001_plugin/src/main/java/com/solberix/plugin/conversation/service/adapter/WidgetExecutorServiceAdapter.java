/*
 * Calls the dashboard widget executor's preview method under whichever of two spellings the
 * service class exposes, finding the method once by reflection at construction. The constructor
 * stores the Method it finds. Each preview call looks up the service bean again. If the stored
 * name is getPreviewResult, it calls the method directly and applies the automatic time unit to
 * the expressions; otherwise it invokes the other spelling reflectively and returns that result
 * unchanged.
 */
package com.solberix.plugin.conversation.service.adapter;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.exception.FineEngineException;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.service.FineWidgetExecutorService;
import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;
import com.solberix.dashboard.impl.widget.parameter.Parameters;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.data.postprocess.BIResultAutoTimeUnitProcessor;
import com.solberix.service.StableManager;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 适配 FineWidgetExecutorService 中 getPreviewResult / getPreViewResult 的方法名差异，并对结果设置自动时间单位
 *
 */
@AutoBind
public class WidgetExecutorServiceAdapter {
    /**
     * Set once by the constructor; its name decides which branch getPreviewResult takes.
     */
    private Method getPreviewResultMethod;

    public WidgetExecutorServiceAdapter()  {
        FineWidgetExecutorService service = StableManager.getContext().getServiceBean(FineWidgetExecutorService.class);
        try {
            // getMethod finds only public methods, including inherited ones, on the runtime class
            // of the bean.
            this.getPreviewResultMethod = service.getClass().getMethod("getPreviewResult", WidgetBean.class, UserAuthority.class, Parameters.class);
        } catch (NoSuchMethodException e) {
            try {
                this.getPreviewResultMethod = service.getClass().getMethod("getPreViewResult", WidgetBean.class, UserAuthority.class, Parameters.class);
            }catch (NoSuchMethodException ex) {
                FineLoggerFactory.getLogger().error("Extract getPreviewResult method error:", ex);
                // Construction fails when neither spelling is found, so a built instance always
                // holds a non-null method.
                throw new RuntimeException("Extract getPreviewResult method error:", e);
            }
        }
    }

    public BIResult getPreviewResult(WidgetBean widgetBean, UserAuthority userAuthority, Parameters parameters) throws FineEngineException {
        // The bean is fetched on every call, while the method was found against the bean's class
        // at construction.
        FineWidgetExecutorService service = StableManager.getContext().getServiceBean(FineWidgetExecutorService.class);
        // Only the direct branch applies the automatic time unit; the reflective branch returns
        // the result as the target produced it.
        if (StringUtils.equals(this.getPreviewResultMethod.getName(), "getPreviewResult")) {
            BIPreviewResult biPreviewResult = service.getPreviewResult(widgetBean, userAuthority, parameters);
            BIResultAutoTimeUnitProcessor.setExpressionAutoTimeUnit(biPreviewResult, widgetBean);
            return biPreviewResult;
        } else {
            try {
                // An engine exception thrown inside the target is rethrown as is; any other
                // failure here surfaces as an unchecked RuntimeException.
                return (BIResult) this.getPreviewResultMethod.invoke(service, widgetBean, userAuthority, parameters);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Get Preview Result error:", e);
                if (e instanceof InvocationTargetException && e.getCause() instanceof FineEngineException) {
                    throw (FineEngineException) e.getCause();
                }
                throw new RuntimeException(e);
            }
        }
    }
}
