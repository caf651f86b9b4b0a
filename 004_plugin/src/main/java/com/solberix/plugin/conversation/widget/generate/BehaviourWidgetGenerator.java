/*
 * Turns a list of global behaviours into a table widget by running registered assemblies over a
 * generation context that wraps the default widget bean. generateWidget builds the context, then
 * runs four stages in order: preprocessing that modifies measures through FineMeasureService,
 * per-item behaviour assembly, computational assembly and visualization assembly. Assemblies and
 * preprocessors are looked up from ConversationContext once, when the generator is constructed.
 * Each item is assembled while a current-item context is set on the shared context, and that
 * context is cleared afterwards.
 */
package com.solberix.plugin.conversation.widget.generate;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineMeasureService;
import com.solberix.common.exception.FineEngineException;
import com.solberix.dashboard.api.bean.measure.MeasureIndexBean;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.request.measure.MeasureModifyRequestBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.model.bi.Behaviour;
import com.solberix.plugin.conversation.model.bi.widget.CountMetric;
import com.solberix.plugin.conversation.model.bi.widget.Metric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AddMetricCondition;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.PreprocessingBehaviour;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.widget.generate.assembly.BehaviourWidgetAssembly;
import com.solberix.plugin.conversation.widget.generate.assembly.WidgetComputationalAssembly;
import com.solberix.plugin.conversation.widget.generate.assembly.WidgetVisualizationAssembly;
import com.solberix.plugin.conversation.widget.generate.assembly.preprocess.ItemPreprocessor;
import com.solberix.service.StableManager;
import com.solberix.utils.RandomUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

@AutoBind
public class BehaviourWidgetGenerator implements WidgetGenerator {
    /**
     * Sorted ascending by assemble order; the sort is stable, so assemblies with equal order keep
     * the order getBeans returned.
     */
    private final List<BehaviourWidgetAssembly> orderedBehaviourAssemblyList =
            ConversationContext.getBeans(BehaviourWidgetAssembly.class).stream()
                    .sorted(Comparator.comparingInt(BehaviourWidgetAssembly::getAssembleOrder))
                    .collect(Collectors.toList());

    /**
     * Keyed by the behaviour class each preprocessor handles; two preprocessors for the same class
     * make toMap throw while this generator is being constructed.
     */
    private final Map<Class<? extends PreprocessingBehaviour>, ItemPreprocessor<?>> preprocessorMap =
            ConversationContext.getBeans(ItemPreprocessor.class).stream()
                    .collect(Collectors.toMap(ItemPreprocessor::getBehaviourClass, behaviour -> behaviour));

    private final DefaultWidgetFactory defaultWidgetFactory =
            ConversationContext.getBean(DefaultWidgetFactory.class);

    private final List<WidgetComputationalAssembly> widgetComputationalAssemblies =
            ConversationContext.getBeans(WidgetComputationalAssembly.class).stream()
                    .sorted(Comparator.comparingInt(WidgetComputationalAssembly::getAssembleOrder))
                    .collect(Collectors.toList());

    /**
     * Unlike the computational list, this one is not sorted, so these run in the order getBeans
     * returns them.
     */
    private final List<WidgetVisualizationAssembly> widgetVisualizationAssemblies =
            ConversationContext.getBeans(WidgetVisualizationAssembly.class);

    @Override
    public WidgetBean generateWidget(List<GlobalBehaviour> behaviours,
                                     ChartType chartType,
                                     ConversationSubjectSession subjectSession,
                                     Intention intention,
                                     UserAuthority userAuthority,
                                     FineReportPool fineReportPool) {

        // The context receives this bean and the method returns the same instance, so every
        // stage's changes must be made to it through the context.
        WidgetBean defaultWidgetBean = defaultWidgetFactory.construct(chartType);

        String subjectId = subjectSession.getSubjectId();
        String editSessionId = subjectSession.getEditSession().getEditSessionId();
        SubjectSchemaBean subjectSchemaBean = subjectSession.getSchemaBean();
        // Only table widgets are supported; any other bean from the factory fails here before any
        // measure is modified.
        if (!(defaultWidgetBean instanceof TableWidgetBean)) {
            throw new IllegalArgumentException("The widget type is not supported");
        }

        WidgetGenerationContext context = new FineWidgetGenerationContext(
                subjectId,
                editSessionId,
                defaultWidgetBean,
                intention,
                fineReportPool,
                subjectSchemaBean,
                userAuthority,
                behaviours,
                subjectSession.getResourceTracker(),
                chartType
        );

        // Preprocessing runs first so its measure changes and report pool refresh happen before
        // any item is assembled.
        preProcess(behaviours, userAuthority, context);
        assembleGlobalBehaviours(behaviours, chartType, context);
        assembleComputationally(context);
        assembleVisualization(context);

        return defaultWidgetBean;
    }

    private void assembleComputationally(WidgetGenerationContext context) {
        for (WidgetComputationalAssembly widgetComputationalAssembly : widgetComputationalAssemblies) {
            widgetComputationalAssembly.assemble(context);
        }
    }

    private void assembleVisualization(WidgetGenerationContext context) {
        for (WidgetVisualizationAssembly widgetVisualizationAssembly : widgetVisualizationAssemblies) {
            widgetVisualizationAssembly.assemble(context);
        }
    }

    private void assembleGlobalBehaviours(List<GlobalBehaviour> behaviours,
                                          ChartType chartType,
                                          WidgetGenerationContext context) {
        // Detail tables keep the given order. Other charts handle every Metric item first, then
        // the rest, each group in its original order, so [dimension A, metric B, dimension C] is
        // assembled as B, A, C.
        if (chartType == ChartType.DETAIL_TABLE) {
            behaviours.forEach(behaviour -> assembleGlobalBehaviour(chartType, context, behaviour));
        } else {
            List<GlobalBehaviour> dimensions = new ArrayList<>();
            for (GlobalBehaviour behaviour : behaviours) {
                if (behaviour.getItem() instanceof Metric) {
                    assembleGlobalBehaviour(chartType, context, behaviour);
                } else {
                    dimensions.add(behaviour);
                }
            }
            for (GlobalBehaviour behaviour : dimensions) {
                assembleGlobalBehaviour(chartType, context, behaviour);
            }

        }
    }

    private void assembleGlobalBehaviour(ChartType chartType, WidgetGenerationContext context, GlobalBehaviour behaviour) {
        // Each assembled item gets a fresh random id.
        String itemId = RandomUtils.getUUID();
        Optional<TableFieldInfo> tableFieldInfoByName;
        // Count metrics also pass their dimension to the lookup; all other items are found by
        // table and name only.
        if (behaviour.getItem() instanceof CountMetric) {
            tableFieldInfoByName = context.getTableFieldInfoOfCountMetric(
                    behaviour.getItem().getTableName(),
                    behaviour.getItem().getName(),
                    ((CountMetric) behaviour.getItem()).getDimension()
            );
        } else {
            tableFieldInfoByName = context.getTableFieldInfoByName(
                    behaviour.getItem().getTableName(),
                    behaviour.getItem().getName()
            );
        }
        // An item whose field cannot be resolved is skipped silently, so none of its own or
        // analysis behaviours are assembled.
        if (!tableFieldInfoByName.isPresent()) {
            return;
        }
        // The item context holds the behaviour, its id and the resolved field, and must be set
        // before the assemble calls below. The casts rely on the context being the
        // FineWidgetGenerationContext created in generateWidget.
        FineWidgetGenerationContext.FineCurrentItemContext fineCurrentItemContext = new FineWidgetGenerationContext.FineCurrentItemContext(
                behaviour,
                itemId,
                tableFieldInfoByName.get()
        );
        ((FineWidgetGenerationContext) context).setCurrentItemContext(fineCurrentItemContext);
        // The item behaviour is assembled first, then its own analysis behaviours, then those the
        // context attaches to the same item.
        assemble(context, Collections.singletonList(behaviour), chartType);
        assemble(context, behaviour.getAnalysisBehaviours(), chartType);
        assemble(context, context.getAttachedAnalysisBehaviours(behaviour.getItem()), chartType);
        ((FineWidgetGenerationContext) context).clearCurrentItemContext();
    }

    /**
     * 对聚合指标、指标计算的过滤等行为进行预处理
     * 预处理的处理结果记录至 context 的 resourceTracker 中
     * 注意，由于预处理会对report产生修改，在预处理后需要对当前reportPool进行更新
     */
    private void preProcess(
            List<GlobalBehaviour> behaviours,
            UserAuthority userAuthority,
            WidgetGenerationContext context) {
        // Preprocessing behaviours of all items are flattened into one list and handled in that
        // order; with none, the method returns before the final report pool refresh.
        List<PreprocessingBehaviour> preprocessingBehaviours = behaviours.stream()
                .flatMap(b -> b.getPreprocessingBehaviours().stream())
                .collect(Collectors.toList());
        if (preprocessingBehaviours.isEmpty()) {
            return;
        }

        for (PreprocessingBehaviour preprocessingBehaviour : preprocessingBehaviours) {
            // Lookup is by exact runtime class, so a subclass with no preprocessor of its own is
            // skipped.
            ItemPreprocessor itemPreprocessor = preprocessorMap.get(preprocessingBehaviour.getClass());
            if (itemPreprocessor == null) {
                continue;
            }

            // Refreshing first means the modify bean for an added metric condition is built from a
            // report pool that includes changes from earlier iterations of this loop.
            if (preprocessingBehaviour instanceof AddMetricCondition) {
                context.refreshCurrentReportPool();
            }

            MeasureModifyRequestBean measureModifyRequestBean
                    = itemPreprocessor.generateModifyBean(context, preprocessingBehaviour);

            try {
                FineMeasureService measureService
                        = (FineMeasureService) StableManager.getContext().getBean(FineMeasureService.class);

                // Without a measure service the whole method returns, skipping the remaining
                // behaviours and the final refresh.
                if (measureService == null) {
                    return;
                }

                List<MeasureIndexBean> measureIndexBeans
                        = measureService.modifyMeasure(measureModifyRequestBean, userAuthority);

                // Ids of the measures returned by the modification are recorded in the resource
                // tracker.
                context.getResourceTracker().addMeasures(
                        measureIndexBeans.stream()
                                .map(MeasureIndexBean::getMeasureId)
                                .collect(Collectors.toList())
                );
            } catch (FineEngineException e) {
                // Engine failures are rethrown unchecked, ending widget generation.
                throw new RuntimeException(e);
            }
        }
        context.refreshCurrentReportPool();
    }

    /**
     * Runs assemblies in their sorted order, each over every behaviour it accepts. With assemblies
     * X and Y and behaviours b1 and b2, the calls go X(b1), X(b2), Y(b1), Y(b2); a behaviour may
     * be handled by several assemblies or by none.
     */
    public void assemble(WidgetGenerationContext context, List<? extends Behaviour> behaviours, ChartType chartType) {
        orderedBehaviourAssemblyList.forEach(
                assembly -> behaviours.stream()
                        .filter(b -> assembly.accept(b))
                        .forEach(b -> assembly.assemble(context, b, chartType))
        );
    }
}
