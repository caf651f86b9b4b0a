/*
 * Turns a list of global behaviours into a table-based widget for the subject the conversation
 * session is focused on. A factory creates the default widget for the chart type, and a generation
 * context is built from the session's subject id, edit session and schema. Preprocessing
 * behaviours first modify measures through the measure service and refresh the context's report
 * pool. Each global behaviour is then assembled under its own current-item context. After that,
 * computational and visualization assemblies finish the widget, which they all mutate through the
 * shared context.
 */
package com.solberix.plugin.conversation.widget.generate;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineMeasureService;
import com.solberix.common.exception.FineEngineException;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.request.measure.MeasureModifyRequestBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.model.bi.Behaviour;
import com.solberix.plugin.conversation.model.bi.widget.CountMetric;
import com.solberix.plugin.conversation.model.bi.widget.Metric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AddMetricCondition;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.PreprocessingBehaviour;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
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
     * Sorted ascending by assemble order, so assemble() applies a lower-order assembly to every
     * behaviour before any higher-order one runs.
     */
    private final List<BehaviourWidgetAssembly> orderedBehaviourAssemblyList = ConversationContext
            .getBeans(BehaviourWidgetAssembly.class).stream()
            .sorted(Comparator.comparingInt(BehaviourWidgetAssembly::getAssembleOrder)).collect(Collectors.toList());

    /**
     * Keyed by the behaviour class each preprocessor declares; Collectors.toMap throws
     * IllegalStateException if two preprocessors declare the same class. preProcess looks
     * preprocessors up by a behaviour's exact runtime class, so a subclass of a registered class
     * finds no entry.
     */
    private final Map<Class<? extends PreprocessingBehaviour>, ItemPreprocessor<?>> preprocessorMap = ConversationContext
            .getBeans(ItemPreprocessor.class)
            .stream()
            .collect(Collectors.toMap(ItemPreprocessor::getBehaviourClass, behaviour -> behaviour));

    private final DefaultWidgetFactory defaultWidgetFactory = ConversationContext.getBean(DefaultWidgetFactory.class);

    /**
     * Sorted by assemble order like the behaviour assemblies; the visualization list below keeps
     * the order in which the context returns the beans.
     */
    private final List<WidgetComputationalAssembly> widgetComputationalAssemblies = ConversationContext.getBeans(WidgetComputationalAssembly.class).stream().sorted(Comparator.comparingInt(WidgetComputationalAssembly::getAssembleOrder)).collect(Collectors.toList());

    private final List<WidgetVisualizationAssembly> widgetVisualizationAssemblies = ConversationContext.getBeans(WidgetVisualizationAssembly.class);


    @Override
    public WidgetBean generateWidget(List<GlobalBehaviour> behaviours, ChartType chartType, ConversationSession subjectSession,
                                     Intention intention, UserAuthority userAuthority, FineReportPool fineReportPool) {
        WidgetBean defaultWidgetBean = defaultWidgetFactory.construct(chartType);

        // The focusing subject is read before the widget type is checked, so a session with no
        // focused subject throws AISessionNotFocusSubjectException even for an unsupported chart
        // type.
        String subjectId = ((ConversationSubjectSessionInfo) subjectSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new)).getSubjectId();
        String editSessionId = subjectSession.getEditSession().getEditSessionId();
        SubjectSchemaBean subjectSchemaBean = ((ConversationSubjectSessionInfo) subjectSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new)).getSchemaBean();
        // Only table widget beans are generated; any other bean from the factory ends in
        // IllegalArgumentException.
        if (defaultWidgetBean instanceof TableWidgetBean) {
            WidgetGenerationContext context = new FineWidgetGenerationContext(subjectId, editSessionId, defaultWidgetBean,
                    intention, fineReportPool, subjectSchemaBean, userAuthority, behaviours, chartType, ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority));
            // Preprocessing runs first so measure changes are in the refreshed report pool before
            // items are assembled. Computational assembly needs all items in place, and
            // visualization runs last. The returned bean is the same instance the assemblies
            // filled in through the context.
            preProcess(behaviours, userAuthority, context);
            assembleGlobalBehaviours(behaviours, chartType, context);
            assembleComputationally(context);
            assembleVisualization(context);
            return defaultWidgetBean;
        }
        throw new IllegalArgumentException("The widget type is not supported");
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

    private void assembleGlobalBehaviours(List<GlobalBehaviour> behaviours, ChartType chartType, WidgetGenerationContext context) {
        // A detail table keeps the caller's order; other charts put metrics first, for example
        // [dimA, metricX, dimB] is assembled as metricX, dimA, dimB.
        if (chartType == ChartType.DETAIL_TABLE) {
            behaviours.forEach(behaviour1 -> assembleGlobalBehaviour(chartType, context, behaviour1));
        } else {
            // metrics are assembled first, dimensions afterwards
            List<GlobalBehaviour> dimensions = new ArrayList<>();
            for (GlobalBehaviour behaviour : behaviours) {
                if (behaviour.getItem() instanceof Metric) {
                    assembleGlobalBehaviour(chartType, context, behaviour);
                    continue;
                }
                dimensions.add(behaviour);
            }
            for (GlobalBehaviour behaviour : dimensions) {
                assembleGlobalBehaviour(chartType, context, behaviour);
            }
        }
    }

    private void assembleGlobalBehaviour(ChartType chartType, WidgetGenerationContext context, GlobalBehaviour behaviour) {
        // Each assembled behaviour gets a fresh random id for its widget item.
        String itemId = RandomUtils.getUUID();
        // A count metric is resolved with its dimension as well as table and name; every other
        // item is resolved by table and field name only.
        Optional<TableFieldInfo> tableFieldInfoByName = behaviour.getItem() instanceof CountMetric ? context.getTableFieldInfoOfCountMetric(behaviour.getItem().getTableName(), behaviour.getItem().getName(),
                ((CountMetric) behaviour.getItem()).getDimension()) : context.getTableFieldInfoByName(behaviour.getItem().getTableName(),
                behaviour.getItem().getName());
        // A behaviour whose field cannot be found in the subject adds nothing to the widget.
        if (!tableFieldInfoByName.isPresent()) {
            return;
        }
        // Assumes the context is a FineWidgetGenerationContext; the current-item context stays set
        // only while this behaviour and its analysis behaviours are assembled.
        FineWidgetGenerationContext.FineCurrentItemContext fineCurrentItemContext = new FineWidgetGenerationContext.FineCurrentItemContext(behaviour, itemId, tableFieldInfoByName.get());
        ((FineWidgetGenerationContext) context).setCurrentItemContext(fineCurrentItemContext);
        // Three passes in order: the behaviour itself, then its own analysis behaviours, then the
        // analysis behaviours the context has attached to the item. Each pass runs the full
        // ordered assembly list.
        assemble(context, Collections.singletonList(behaviour), chartType);
        assemble(context, behaviour.getAnalysisBehaviours(), chartType);
        assemble(context, context.getAttachedAnalysisBehaviours(behaviour.getItem()), chartType);
        ((FineWidgetGenerationContext) context).clearCurrentItemContext();
    }

    private void preProcess(List<GlobalBehaviour> behaviours, UserAuthority userAuthority, WidgetGenerationContext context) {
        // Preprocessing behaviours of all global behaviours are flattened in list order and
        // applied one after another.
        List<PreprocessingBehaviour> preprocessingBehaviours = behaviours.stream().flatMap(b -> b.getPreprocessingBehaviours().stream()).collect(Collectors.toList());
        if (!preprocessingBehaviours.isEmpty()) {
            for (PreprocessingBehaviour preprocessingBehaviour : preprocessingBehaviours) {
                ItemPreprocessor itemPreprocessor = preprocessorMap.get(preprocessingBehaviour.getClass());
                if (itemPreprocessor != null) {
                    // Refreshing before an added metric condition lets its modify bean be built
                    // against a pool that already holds earlier modifications.
                    if (preprocessingBehaviour instanceof AddMetricCondition) {
                        context.refreshCurrentReportPool();
                    }
                    MeasureModifyRequestBean measureModifyRequestBean = itemPreprocessor.generateModifyBean(context, preprocessingBehaviour);
                    try {
                        // The measure service is fetched anew for every preprocessing behaviour.
                        FineMeasureService measureService = (FineMeasureService) StableManager.getContext().getBean(FineMeasureService.class);
                        if (measureService != null) {
                            measureService.modifyMeasure(measureModifyRequestBean, userAuthority);
                        } else {
                            // With no measure service available the method returns at once, so
                            // later preprocessing behaviours and the final pool refresh do not
                            // run.
                            return;
                        }
                    } catch (FineEngineException e) {
                        // Wraps the checked engine exception so generateWidget needs no throws
                        // clause; generation stops on the first failed modification.
                        throw new RuntimeException(e);
                    }
                }
            }
            // One refresh after all modifications, so the assemblies that follow see every measure
            // change.
            context.refreshCurrentReportPool();
        }
    }


    /**
     * The outer loop is over assemblies and the inner one over behaviours. For assemblies A1 and
     * A2 and behaviours b1 and b2, accepted calls run A1(b1), A1(b2), A2(b1), A2(b2). A behaviour
     * accepted by several assemblies is handled by each of them.
     */
    public void assemble(WidgetGenerationContext context, List<? extends Behaviour> behaviours, ChartType chartType) {
        orderedBehaviourAssemblyList.forEach(assembly ->
                behaviours.stream().filter(b -> assembly.accept(b)).forEach(b -> assembly.assemble(context, b, chartType))
        );
    }
}
