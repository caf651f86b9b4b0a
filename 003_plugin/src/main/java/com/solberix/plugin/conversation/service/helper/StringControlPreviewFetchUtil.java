/*
 * Gathers the candidate values of a string control. It starts from a first preview page that the
 * caller has already fetched, then requests further pages on a cloned widget whose page counter is
 * set through WidgetSettingHelper.setStringControlPage. Paging stops when a page reports no next
 * page or the collected count reaches the limit. It also stops when a request fails or returns an
 * empty or unexpected result. The control's selected values are then placed ahead of the preview
 * values, and the combined list is stripped of nulls and duplicates and cut to the limit.
 */
package com.solberix.plugin.conversation.service.helper;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.control.AbstractControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.AbstractStringWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringSelectedValue;
import com.solberix.dashboard.api.structure.result.preview.control.string.StringControlPreviewResult;
import com.solberix.dashboard.impl.widget.parameter.Parameters;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.adapter.WidgetExecutorServiceAdapter;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 这个工具类有两个作用
 * 1、分页加载所有的字符型控件预览结果，并且过滤掉超过限制数量的预览结果
 * 2、合并字符型控件的勾选值，并限制超出数量的结果
 *
 */
public class StringControlPreviewFetchUtil {


    private StringControlPreviewFetchUtil() {
    }


    /**
     * Returns a new list of at most maxValueSize values. controlWidgetBean must be non-null
     * whenever the first page holds a list, since its id is read for logging.
     */
    public static List<Object> reloadAllValuesIfNecessary(
            AbstractControlWidgetBean controlWidgetBean,
            StringControlPreviewResult<?> firstPageResult,
            UserAuthority userAuthority,
            int maxValueSize,
            String logPrefix) {

        // A missing first page or a limit of zero or below yields an immutable empty list.
        if (firstPageResult == null || maxValueSize <= 0) {
            return Collections.emptyList();
        }

        if (!(firstPageResult.getValue() instanceof List)) {
            return Collections.emptyList();
        }

        // Copying lets later pages be appended without touching the first result's own list.
        List<Object> firstPageValues = new ArrayList<>((List<Object>) firstPageResult.getValue());

        // No next page, an already full first page, or no user authority means no further
        // requests, since the authority supplies both the locale and the identity for page
        // requests.
        if (!firstPageResult.isHasNext()
                || firstPageValues.size() >= maxValueSize
                || userAuthority == null) {
            return sanitizeValues(mergeSelectedValues(firstPageValues, controlWidgetBean),
                    maxValueSize, logPrefix, controlWidgetBean.getWid());
        }

        // Non-string controls have no selected values to merge, so only the first page is cleaned.
        if (!(controlWidgetBean instanceof AbstractStringWidgetBean)) {
            FineLoggerFactory.getLogger().info("{} skip paged string-control reload, widgetId={}, widgetType={}",
                    logPrefix, controlWidgetBean.getWid(), controlWidgetBean.getClass().getSimpleName());
            return sanitizeValues(firstPageValues, maxValueSize, logPrefix, controlWidgetBean.getWid());
        }

        AbstractControlWidgetBean pagedWidgetBean;
        Parameters parameters;
        try {
            // Paging works on a clone, so the page counter written into it leaves the caller's
            // bean unchanged. A failure here falls back to the first page alone.
            pagedWidgetBean = controlWidgetBean.clone();
            parameters = new Parameters.Builder().setLocale(userAuthority.getInfo().userLocale()).build();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("{} init string-control reload failed, widgetId={}",
                    logPrefix, controlWidgetBean.getWid(), e);
            return sanitizeValues(mergeSelectedValues(firstPageValues, controlWidgetBean),
                    maxValueSize, logPrefix, controlWidgetBean.getWid());
        }

        StringControlPreviewResult<?> currentResult = firstPageResult;
        WidgetExecutorServiceAdapter widgetExecutorServiceAdapter = ConversationContext.getBean(WidgetExecutorServiceAdapter.class);
        // The first page is already held, so the counter starts at 1 and moves on only after a
        // non-empty page arrives.
        int times = 1;
        // The limit is checked before selected values are added. With a limit of 100 and pages of
        // 50, one extra request brings the count to 100 and the loop ends.
        while (currentResult.isHasNext() && firstPageValues.size() < maxValueSize) {
            // 设置下次请求的页数
            WidgetSettingHelper.setStringControlPage(pagedWidgetBean, times);
            BIResult<?> nextPageBIResult;
            try {
                nextPageBIResult = widgetExecutorServiceAdapter.getPreviewResult(pagedWidgetBean, userAuthority, parameters);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("{} fetch string-control next page failed, widgetId={}, times={}",
                        logPrefix, controlWidgetBean.getWid(), times, e);
                break;
            }
            if (nextPageBIResult instanceof StringControlPreviewResult
                    && ((StringControlPreviewResult<?>) nextPageBIResult).getValue() instanceof List) {
                List<Object> nextPageValues = (List<Object>) ((StringControlPreviewResult<?>) nextPageBIResult).getValue();
                // An empty page ends paging even when the previous page claimed more, which keeps
                // the loop from repeating the same request.
                if (nextPageValues.isEmpty()) {
                    break;
                }
                firstPageValues.addAll(nextPageValues);
                // The latest page's hasNext flag decides whether to continue.
                currentResult = (StringControlPreviewResult<?>) nextPageBIResult;
                times++;
                continue;
            }
            break;
        }
        return sanitizeValues(mergeSelectedValues(firstPageValues, controlWidgetBean),
                maxValueSize, logPrefix, controlWidgetBean.getWid());
    }

    private static List<Object> mergeSelectedValues(List<Object> previewValues,
                                                    AbstractControlWidgetBean controlWidgetBean) {
        if (!(controlWidgetBean instanceof AbstractStringWidgetBean)) {
            return previewValues;
        }
        // 勾选值放在预览值之前
        List<Object> mergedValues = new ArrayList<>(
                getSelectedStringValues((AbstractStringWidgetBean) controlWidgetBean));
        // Selected values come first, so distinct keeps their position and truncation drops
        // preview values before any selected one.
        mergedValues.addAll(previewValues);
        return mergedValues;
    }

    /**
     * 获取所有的字符型 勾选值
     */
    private static List<Object> getSelectedStringValues(AbstractStringWidgetBean stringWidgetBean) {
        StringSelectedValue selectedValue = stringWidgetBean.getValue();
        if (selectedValue == null) {
            return Collections.emptyList();
        }
        // 类型为 2 时勾选值取自 assist
        List<String> selectedValues = selectedValue.getType() == 2
                ? selectedValue.getAssist()
                : selectedValue.getValue();
        if (selectedValues == null || selectedValues.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(selectedValues);
    }

    private static List<Object> sanitizeValues(List<Object> values, int maxValueSize, String logPrefix, String widgetId) {
        // The log compares the size before nulls and duplicates are removed, so it can fire even
        // when fewer values survive. For values a, null, a, b and a limit of 2, it logs size 4 and
        // returns a, b.
        if (values.size() > maxValueSize) {
            FineLoggerFactory.getLogger().info("{} truncate string-control preview values, widgetId={}, valueSize={}, maxValues={}",
                    logPrefix, widgetId, values.size(), maxValueSize);
        }
        return values.stream()
                .filter(Objects::nonNull)
                .distinct()
                .limit(maxValueSize)
                .collect(Collectors.toList());
    }
}
