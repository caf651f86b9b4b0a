/*
 * Builds a table widget from a chart type and a list of global behaviours by running a fixed
 * pipeline over one shared generation context. The widget starts as a default bean for the chart
 * type. Preprocessing modifies measures through the measure service and refreshes the report pool,
 * each global behaviour is then assembled with its analysis behaviours, and finally the
 * computational and visualization assemblies run over the whole context. All assemblies and
 * preprocessors are fetched once, when the generator is created, and reused for every call. The
 * returned bean is the very object passed into the context, so whatever the assemblies do to it
 * through the context is what the caller receives.
 */
package com.solberix.plugin.conversation.widget.generate;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineMeasureService;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.exception.conf.dashboard.FineMeasureAbsentException;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.request.measure.MeasureModifyRequestBean;
import com.solberix.plugin.ai.base.model.bi.Behaviour;
import com.solberix.plugin.ai.base.model.bi.widget.CountMetric;
import com.solberix.plugin.ai.base.model.bi.widget.Metric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AddMetricCondition;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.PreprocessingBehaviour;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.SubjectNoEditAuthorityError;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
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
	 * Sorted by ascending assemble order, so a lower value runs first in assemble; equal orders
	 * keep the order getBeans returns, since the stream sort is stable.
	 */
	private final List<BehaviourWidgetAssembly> orderedBehaviourAssemblyList = ConversationContext.getBeans(BehaviourWidgetAssembly.class).stream().sorted(Comparator.comparingInt(BehaviourWidgetAssembly::getAssembleOrder)).collect(Collectors.toList());
	
	/**
	 * Keyed by the preprocessing behaviour class each preprocessor handles; Collectors.toMap
	 * throws IllegalStateException at construction if two preprocessors report the same class.
	 */
	private final Map<Class<? extends PreprocessingBehaviour>, ItemPreprocessor<?>> preprocessorMap = ConversationContext.getBeans(ItemPreprocessor.class).stream().collect(Collectors.toMap(ItemPreprocessor::getBehaviourClass, b -> b));
	
	private final DefaultWidgetFactory defaultWidgetFactory = ConversationContext.getBean(DefaultWidgetFactory.class);
	
	/**
	 * Sorted the same way as the behaviour assemblies, by ascending assemble order.
	 */
	private final List<WidgetComputationalAssembly> widgetComputationalAssemblies = ConversationContext.getBeans(WidgetComputationalAssembly.class).stream().sorted(Comparator.comparingInt(WidgetComputationalAssembly::getAssembleOrder)).collect(Collectors.toList());
	
	/**
	 * Unlike the two lists above, these are not sorted and run in the order getBeans returns them.
	 */
	private final List<WidgetVisualizationAssembly> widgetVisualizationAssemblies = ConversationContext.getBeans(WidgetVisualizationAssembly.class);
	
	

	
	@Override
	public WidgetBean generateWidget(List<GlobalBehaviour> globalBehaviours, ChartType chartType, ConversationSubjectSessionInfo subjectSessionInfo, Intention intention, UserAuthority userAuthority, FineReportPool fineReportPool) {
		WidgetBean defaultWidgetBean = defaultWidgetFactory.construct(chartType);
		String subjectId = subjectSessionInfo.getSubjectId();
		String editSessionId = subjectSessionInfo.getEditSession().getEditSessionId();
		SubjectSchemaBean subjectSchemaBean = subjectSessionInfo.getSchemaBean();
		
		// Only table widgets are handled; for any other bean the call fails with
		// IllegalArgumentException before anything is preprocessed or modified.
		if (defaultWidgetBean instanceof TableWidgetBean) {
			// The context is built around the default bean, so later steps reach the widget only
			// through it; the language is resolved from the user's id.
			WidgetGenerationContext context = new FineWidgetGenerationContext(subjectId, editSessionId, defaultWidgetBean, intention, fineReportPool, subjectSchemaBean, userAuthority, globalBehaviours, chartType, ConversationI18nUtils.getLanguage(userAuthority.getUserId()));
			// Order matters: measures are modified and the report pool refreshed first, then each
			// item is assembled, and only then do the whole-widget computational and visualization
			// passes run.
			preProcess(globalBehaviours, userAuthority, context);
			assembleGlobalBehaviours(globalBehaviours, chartType, context);
			assembleComputationally(context);
			assembleVisualization(context);
			return defaultWidgetBean;
		} else {
			throw new IllegalArgumentException("The widget type is not supported");
		}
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
	
	private void assembleGlobalBehaviours(List<GlobalBehaviour> globalBehaviours, ChartType chartType, WidgetGenerationContext context) {
		// A detail table keeps the incoming order; any other chart reorders, e.g. items [dimension
		// A, metric B, dimension C] are assembled as B, A, C.
		if (chartType == ChartType.DETAIL_TABLE) {
			globalBehaviours.forEach(globalBehaviour -> assembleGlobalBehaviour(chartType, context, globalBehaviour));
		} else {
			// Metrics are assembled first, all other items afterwards
			List<GlobalBehaviour> otherGlobalBehaviours = new ArrayList<>();
			for (GlobalBehaviour globalBehaviour : globalBehaviours) {
				if (globalBehaviour.getItem() instanceof Metric) {
					assembleGlobalBehaviour(chartType, context, globalBehaviour);
				} else {
					otherGlobalBehaviours.add(globalBehaviour);
				}
			}
			for (GlobalBehaviour globalBehaviour : otherGlobalBehaviours) {
				assembleGlobalBehaviour(chartType, context, globalBehaviour);
			}
		}
	}
	
	private void assembleGlobalBehaviour(ChartType chartType, WidgetGenerationContext context, GlobalBehaviour globalBehaviour) {
		// Each global behaviour gets a fresh random id, so two behaviours on the same field still
		// get distinct item ids.
		String itemId = RandomUtils.getUUID();
		Optional<TableFieldInfo> tableFieldInfoByName;
		// A count metric is resolved using its dimension as well as table and name; all other
		// items are looked up by table and field name only.
		if (globalBehaviour.getItem() instanceof CountMetric) {
			tableFieldInfoByName = context.getTableFieldInfoOfCountMetric(globalBehaviour.getItem().getTableName(), globalBehaviour.getItem().getName(), ((CountMetric) globalBehaviour.getItem()).getDimension());
		} else {
			tableFieldInfoByName = context.getTableFieldInfoByName(globalBehaviour.getItem().getTableName(), globalBehaviour.getItem().getName());
		}
		// An item whose field is not found is skipped silently: no item context is set and none of
		// its behaviours are assembled.
		if (!tableFieldInfoByName.isPresent()) {
			return;
		}
		FineWidgetGenerationContext.FineCurrentItemContext fineCurrentItemContext = new FineWidgetGenerationContext.FineCurrentItemContext(globalBehaviour, itemId, tableFieldInfoByName.get());
		((FineWidgetGenerationContext) context).setCurrentItemContext(fineCurrentItemContext);
		// The global behaviour itself is assembled first, then its own analysis behaviours, then
		// any analysis behaviours the context has attached to the same item.
		assemble(context, Collections.singletonList(globalBehaviour), chartType);
		assemble(context, globalBehaviour.getAnalysisBehaviours(), chartType);
		assemble(context, context.getAttachedAnalysisBehaviours(globalBehaviour.getItem()), chartType);
		((FineWidgetGenerationContext) context).clearCurrentItemContext();
	}
	
	private void preProcess(List<GlobalBehaviour> globalBehaviours, UserAuthority userAuthority, WidgetGenerationContext context) {
		// Preprocessing behaviours from every global behaviour are flattened into one list, kept
		// in the order of the global behaviours.
		List<PreprocessingBehaviour> preprocessingBehaviours = globalBehaviours.stream().flatMap(b -> b.getPreprocessingBehaviours().stream()).collect(Collectors.toList());
		if (!preprocessingBehaviours.isEmpty()) {
			for (PreprocessingBehaviour preprocessingBehaviour : preprocessingBehaviours) {
				// Looked up by exact runtime class, so a behaviour with no registered
				// preprocessor, including a subclass of a registered type, is skipped.
				ItemPreprocessor itemPreprocessor = preprocessorMap.get(preprocessingBehaviour.getClass());
				if (itemPreprocessor != null) {
					// An added metric condition refreshes the report pool before its modify bean
					// is generated from the context.
					if (preprocessingBehaviour instanceof AddMetricCondition) {
						context.refreshCurrentReportPool();
					}
					MeasureModifyRequestBean measureModifyRequestBean = itemPreprocessor.generateModifyBean(context, preprocessingBehaviour);
					try {
						FineMeasureService measureService = (FineMeasureService) StableManager.getContext().getBean(FineMeasureService.class);
						// With no measure service available the method returns at once, leaving
						// the remaining preprocessing behaviours unapplied and skipping the final
						// refresh.
						if (measureService != null) {
							measureService.modifyMeasure(measureModifyRequestBean, userAuthority);
						} else {
							return;
						}
					} catch (FineMeasureAbsentException e) {
						throw new SubjectNoEditAuthorityError();
					} catch (FineEngineException e) {
						throw new RuntimeException(e);
					}
				}
			}
			// Runs once after the loop whenever there was at least one preprocessing behaviour,
			// even if none of them had a preprocessor.
			context.refreshCurrentReportPool();
		}
	}
	
	/**
	 * Assemblies form the outer loop and behaviours the inner one, so work is grouped by assembly:
	 * with assemblies X (order 1) and Y (order 2) both accepting b1 and b2, the calls are X(b1),
	 * X(b2), Y(b1), Y(b2). A behaviour accepted by several assemblies is handled by each, and one
	 * accepted by none is ignored.
	 */
	public void assemble(WidgetGenerationContext context, List<? extends Behaviour> behaviours, ChartType chartType) {
		orderedBehaviourAssemblyList.forEach(assembly -> {
			behaviours.stream().filter(b -> assembly.accept(b)).forEach(b -> {
				assembly.assemble(context, b, chartType);
			});
		});
	}
}
