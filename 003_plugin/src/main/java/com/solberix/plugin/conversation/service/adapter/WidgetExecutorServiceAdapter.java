/*
 * Produces widget preview results through the engine's widget executor service, whose preview
 * method is looked up once by reflection under either of two spellings and stored in the shared
 * method field. A stored widget is previewed through getPreViewResultById: it loads the widget's
 * config, passes it to WidgetSettingHelper.modifyPageLimit and fetches the measures of the
 * widget's subject. For table widgets it then expands the dimension field ids through the target
 * ids of new measures and records measure-table and field info on the widget before previewing.
 * The preview call either runs directly in the conversation auth context with time-unit
 * post-processing, or goes through reflection, depending on which spelling was found.
 */
package com.solberix.plugin.conversation.service.adapter;

import com.solberix.burger.api.request.configuration.subject.SubjectIdsRequestBean;
import com.solberix.common.api.bo.CommonConfBOManager;
import com.solberix.common.api.bo.dashboard.WidgetBO;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.api.service.conf.FineMeasureService;
import com.solberix.common.api.vo.dashboard.widget.WidgetConfigBundleVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.exception.conf.dashboard.check.FineDetailTableNoCommonTableException;
import com.solberix.common.impl.cell.dashboard.helper.WidgetConfigConvert;
import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import com.solberix.dashboard.api.bean.measure.MeasureIndexBean;
import com.solberix.dashboard.api.bean.measure.MeasureValueBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.field.WidgetBeanField;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.AbstractMeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.MeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.NewMeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.OriginMeasureBean;
import com.solberix.dashboard.api.bean.widget.query.MeasureTableBean;
import com.solberix.dashboard.api.bean.widget.query.WidgetQueryInfoBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.measure.helper.DefaultValueMeasureBeanVisitor;
import com.solberix.dashboard.api.response.report.dashboard.measure.MeasureCollectionResponseBean;
import com.solberix.dashboard.api.service.FineWidgetExecutorService;
import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;
import com.solberix.dashboard.impl.widget.parameter.Parameters;
import com.solberix.plugin.conversation.auth.ConversationAuthContextHelper;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.data.postprocess.BIResultAutoTimeUnitProcessor;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.service.helper.WidgetSettingHelper;
import com.solberix.plugin.conversation.util.ConversationErrorUtil;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class WidgetExecutorServiceAdapter {
    /**
     * Assigned only in the constructor; the name of the method it holds decides which branch
     * getPreviewResult takes on every call.
     */
    private Method getPreviewResultMethod;

    /**
     * Looks the method up on the runtime class of the service bean, so the result follows the
     * engine actually deployed; if neither spelling exists, construction fails with a
     * RuntimeException.
     */
    public WidgetExecutorServiceAdapter() {
        FineWidgetExecutorService executorService = StableManager.getContext()
                .getServiceBean(FineWidgetExecutorService.class);
        try {
            // the method name differs between engine versions, so try both spellings
            getPreviewResultMethod = executorService.getClass()
                    .getMethod("getPreviewResult", WidgetBean.class, UserAuthority.class, Parameters.class);
        } catch (NoSuchMethodException e) {
            // Reached only when the first spelling is absent; the RuntimeException thrown below
            // carries that first lookup failure as its cause, while the log records the second.
            try {
                getPreviewResultMethod = executorService.getClass()
                        .getMethod("getPreViewResult", WidgetBean.class, UserAuthority.class, Parameters.class);
            } catch (NoSuchMethodException ex) {
                FineLoggerFactory.getLogger().error("Extract getPreviewResult method error:", ex);
                throw new RuntimeException("Extract getPreviewResult method error:", e);
            }
        }
    }

    /**
     * Fetches the service bean again on each call and uses the stored method only to pick the
     * branch.
     */
    public BIResult getPreviewResult(WidgetBean widgetBean, UserAuthority userAuthority, Parameters parameters) throws FineEngineException {
        FineWidgetExecutorService executorService = StableManager.getContext()
                .getServiceBean(FineWidgetExecutorService.class);
        // On the direct branch the call is typed and runs inside the auth context with time-unit
        // post-processing; the reflective branch does neither.
        if (StringUtils.equals(getPreviewResultMethod.getName(), "getPreviewResult")) {
            try {
                return ConversationAuthContextHelper.executeWithinContext(() -> {
                    BIPreviewResult previewResult = executorService.getPreviewResult(widgetBean, userAuthority, parameters);
                    // Adjusts the result's expression time units using the requesting user's
                    // language before it is returned, so callers only ever see the processed
                    // result.
                    BIResultAutoTimeUnitProcessor.setExpressionAutoTimeUnit(
                            previewResult, widgetBean, ConversationI18nUtils.getLanguage(userAuthority.getUserId()));
                    return previewResult;
                });
            } catch (RuntimeException runtimeException) {
                // Failures inside the context arrive as RuntimeException, so the chain is walked
                // to its root to find the real engine error.
                Throwable rootCause = ConversationErrorUtil.getRootCause(runtimeException);

                // A detail-table exception found at the root is rethrown on its own so callers can
                // catch that specific checked type; any other failure is rethrown exactly as it
                // was caught.
                if (rootCause instanceof FineDetailTableNoCommonTableException) {
                    throw (FineDetailTableNoCommonTableException) rootCause;
                }
                throw runtimeException;
            }
        } else {
            try {
                // Every failure here is logged. An engine exception thrown by the target method is
                // rethrown as is; any other failure is rethrown wrapped in a RuntimeException, so
                // the detail-table unwrapping above does not apply on this path.
                return (BIResult) getPreviewResultMethod.invoke(executorService, widgetBean, userAuthority, parameters);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Get Preview Result error:", e);
                if (e instanceof InvocationTargetException && e.getCause() instanceof FineEngineException) {
                    throw (FineEngineException) e.getCause();
                }
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Builds the widget from stored config, enriches it with measure info, then delegates to
     * getPreviewResult; an unknown id, or any mapping step that yields null, ends in a "Widget not
     * found" RuntimeException.
     */
    public BIResult getPreViewResultById(String realWidgetId, Parameters parameters, UserAuthority userAuthority) throws FineEngineException {
        WidgetBean widgetBean = CommonConfBOManager.getBundle()
                .widgets()
                .widgetFromId(realWidgetId)
                .map(WidgetBO::getConfig)
                .map(WidgetConfigConvert::toVO)
                .map(WidgetConfigBundleVO::getConfig)
                .orElseThrow(() -> new RuntimeException("Widget not found"));
        // Runs on the widget bean before any measure info is added, and changes that bean in
        // place.
        WidgetSettingHelper.modifyPageLimit(widgetBean);

        // The widget's subject id keys both the measure request and the lookup in the returned
        // map.
        String subjectId = CommonConfBOManager.getBundle().subjectWidgetSubjectMapping().single(realWidgetId).getInfo();
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(Collections.singletonList(subjectId));
        // The service answers with a map keyed by subject id; only the list for this one subject
        // is used.
        List<MeasureFullConfigBean> measureList = StableManager.getContext()
                .getServiceBean(FineMeasureService.class)
                .getMeasureBySubject(subjectIdsRequestBean, userAuthority)
                .get(subjectId)
                .getMeasureList();

        // Mutates widgetBean in place; widgets that are not tables pass through unchanged.
        addSimpleQueryInfo(measureList, widgetBean);
        return this.getPreviewResult(widgetBean, userAuthority, parameters);
    }

    private void addSimpleQueryInfo(List<MeasureFullConfigBean> measureList, WidgetBean widgetBean) {
        if (widgetBean instanceof TableWidgetBean) {
            final TableWidgetBean tableWidgetBean = (TableWidgetBean) widgetBean;
            // Optional.of requires a non-null query info; an existing measure-table map is kept
            // and extended, and a fresh map is used only when the query info has none.
            Map<String, MeasureTableBean> measureTables = Optional.of(tableWidgetBean.getQueryInfo())
                    .map(WidgetQueryInfoBean::getMeasureTables)
                    .orElse(new HashMap<>());
            // Seeds the set with the field ids of all dimensions, then adds every id reachable
            // through target ids, e.g. dimension A, where A targets B and B targets C, gives {A,
            // B, C}.
            Set<String> dimensionFieldIds = expandDimensionFieldIdsWithTargetIds(
                    CollectionUtils.ensureNotNullMap(tableWidgetBean.getDimensions())
                            .values()
                            .stream()
                            .map(WidgetDimensionBean::getFieldId)
                            .collect(Collectors.toSet()), measureList);
            List<WidgetMeasureBean> widgetMeasures = CollectionUtils.ensureNotNull(tableWidgetBean.getWidgetMeasures());
            List<WidgetBeanField> newFields = new ArrayList<>();
            collectMeasureTableInfo(measureList, dimensionFieldIds, measureTables, widgetMeasures, newFields);
            // Written back because the map may be the freshly created one rather than the query
            // info's own.
            tableWidgetBean.getQueryInfo().setMeasureTables(measureTables);
            // Replaces any new fields the widget already had with the list built here.
            tableWidgetBean.setNewFields(newFields);
        }
    }

    private void collectMeasureTableInfo(List<MeasureFullConfigBean> measureList, Set<String> dimensionFieldIds,
                                         Map<String, MeasureTableBean> measureTables,
                                         List<WidgetMeasureBean> widgetMeasures, List<WidgetBeanField> newFields) {
        // Each widget measure becomes a field carrying only its id, group and detail filter; the
        // visitor below fills in the rest when a measure matches.
        Map<String, WidgetBeanField> newFieldsMap = widgetMeasures.stream()
                .collect(CollectionUtils.toMap(WidgetMeasureBean::getId,
                        this::convert));
        CollectionUtils.ensureNotNull(measureList).forEach(measure -> {
            // Entries without an index or value cannot supply a measure id or table names, so they
            // are skipped.
            if (measure == null
                    || measure.getMeasureIndex() == null
                    || measure.getMeasureValue() == null) {
                return;
            }
            final MeasureIndexBean measureIndex = measure.getMeasureIndex();
            final MeasureValueBean measureValue = measure.getMeasureValue();
            final MeasureBean bean = measureValue.getValue();
            // Only NewMeasureBean and OriginMeasureBean are overridden; other measure kinds add
            // nothing here.
            bean.accept(new DefaultValueMeasureBeanVisitor<Void>(null) {
                @Override
                public Void visit(NewMeasureBean bean) {
                    addDimensionFieldIfNeeded(bean);
                    return null;
                }

                @Override
                public Void visit(OriginMeasureBean bean) {
                    addDimensionFieldIfNeeded(bean);
                    return null;
                }

                private void addDimensionFieldIfNeeded(AbstractMeasureBean bean) {
                    String id = bean.getId();
                    // Only measures whose id lies in the expanded dimension set get a
                    // measure-table entry and field info.
                    if (dimensionFieldIds.contains(id)) {
                        MeasureTableBean measureTableBean = new MeasureTableBean();
                        measureTableBean.setMeasureId(measureIndex.getMeasureId());
                        // Copies the table names into a new set owned by the measure-table entry.
                        measureTableBean.setTables(new HashSet<>(measureValue.getTableNames()));
                        measureTableBean.setEngineType(measureIndex.getEngineType());
                        // A later measure with the same id replaces the entry made by an earlier
                        // one.
                        measureTables.put(id, measureTableBean);
                        // An id that is not a widget measure gets a brand-new field; an id that is
                        // one has its converted field completed with the measure's attributes
                        // instead.
                        if (!newFieldsMap.containsKey(id)) {
                            WidgetBeanField field = new WidgetBeanField();
                            field.setId(id);
                            setWidgetBeanField(bean, field);
                            newFields.add(field);
                        } else {
                            WidgetBeanField widgetBeanField = newFieldsMap.get(id);
                            setWidgetBeanField(bean, widgetBeanField);
                        }
                    }
                }
            });
        });
        // Widget-measure fields, matched or not, are appended after the newly created ones, so the
        // final list holds both kinds.
        newFields.addAll(newFieldsMap.values());
    }

    // 展开维度字段 ID 集合，包含 NewMeasureBean 通过 targetIds 追踪的所有底层维度字段
    private Set<String> expandDimensionFieldIdsWithTargetIds(Set<String> dimensionFieldIds,
                                                           List<MeasureFullConfigBean> measureList) {
        Map<String, NewMeasureBean> idToNewMeasureMap =
                buildIdToNewMeasureMap(measureList);
        // Working on a copy leaves the caller's set untouched, while the loop walks only the
        // original dimension ids.
        Set<String> result = new HashSet<>(dimensionFieldIds);
        for (String fieldId : dimensionFieldIds) {
            collectTargetIdsRecursively(fieldId, idToNewMeasureMap, result);
        }
        return result;
    }

    // 构建 id -> NewMeasureBean 映射
    private Map<String, NewMeasureBean> buildIdToNewMeasureMap(
            List<MeasureFullConfigBean> measureList) {
        // Only NewMeasureBean values with an id are indexed, since only they carry target ids to
        // follow.
        Map<String, NewMeasureBean> map = new HashMap<>();
        for (MeasureFullConfigBean measure : CollectionUtils.ensureNotNull(measureList)) {
            if (measure == null || measure.getMeasureValue() == null) {
                continue;
            }
            MeasureBean bean = measure.getMeasureValue().getValue();
            if (bean instanceof NewMeasureBean && bean.getId() != null) {
                // For duplicate ids the first measure in list order wins.
                map.putIfAbsent(bean.getId(), (NewMeasureBean) bean);
            }
        }
        return map;
    }

    // 递归收集 targetIds，将所有可达的底层维度字段 ID 加入 result
    private void collectTargetIdsRecursively(String fieldId,
                                             Map<String, NewMeasureBean> idToNewMeasureMap,
                                             Set<String> result) {
        NewMeasureBean bean = idToNewMeasureMap.get(fieldId);
        // Ids that are not new measures are leaves and end the recursion.
        if (bean == null) {
            return;
        }
        List<String> targetIds = bean.getTargetIds();
        if (CollectionUtils.isNotEmpty(targetIds)) {
            for (String targetId : targetIds) {
                // only add the ID if it is not already present to avoid infinite recursive calls when there is
                // a circular dependency in the targetIds of NewMeasureBean measures
                if (result.add(targetId)) {
                    collectTargetIdsRecursively(targetId, idToNewMeasureMap, result);
                }
            }
        }
    }

    /**
     * Copies the measure's descriptive attributes; id, group and detail filter already on the
     * field are left as they are.
     */
    private void setWidgetBeanField(AbstractMeasureBean bean, WidgetBeanField widgetBeanField) {
        widgetBeanField.setName(bean.getName());
        widgetBeanField.setType(bean.getType());
        widgetBeanField.setCalculate(bean.getCalculate());
        widgetBeanField.setTargetIds(bean.getTargetIds());
        widgetBeanField.setSource(bean.getSource());
        widgetBeanField.setCopied(bean.isCopied());
        widgetBeanField.setTransferName(bean.getTransferName());
    }

    @NotNull
    private WidgetBeanField convert(WidgetMeasureBean widgetMeasure) {
        // Creates the starting field for one widget measure, keyed by the same id used in
        // newFieldsMap.
        WidgetBeanField widgetBeanField = new WidgetBeanField();
        widgetBeanField.setId(widgetMeasure.getId());
        widgetBeanField.setGroup(widgetMeasure.getGroup());
        widgetBeanField.setDetailFilter(widgetMeasure.getDetailFilter());
        return widgetBeanField;
    }
}
