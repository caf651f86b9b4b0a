package com.solberix.plugin.conversation.widget.generate;

import com.solberix.dashboard.api.bean.measure.MeasureIndexBean;
import com.solberix.dashboard.api.bean.measure.MeasureValueBean;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.model.bi.widget.Item;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.widget.generate.bean.AddCalculatedColumnOriginInfoBean;
import com.fr.i18n.LanguageConfig;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Shared state and lookups for one widget generation. Field lookups read both the current report
 * pool and the subject's table schemas.
 */
public interface WidgetGenerationContext {

    /**
     * 获取当前主题ID
     */
    String getSubjectId();

    /**
     * 获取编辑会话ID
     */
    String getEditSessionId();


    /**
     * 获取当前正在生成的的表组件
     */
    TableWidgetBean getWidget();


    /**
     * 获取当前意图
     */
    Intention getCurrentIntention();

    /**
     * 获取当前报告池，包含字段和组件的报告池
     */
    FineReportPool getCurrentReportPool();

    /**
     * 刷新当前报告池，在加字段、生成数据级后需要手动触发这里
     */
    void refreshCurrentReportPool();

    /**
     * 获取所有表
     *
     * @return List<TableSchemaBean>
     */
    List<TableSchemaBean> getTableSchemaBeans();

    /**
     * 根据字段名查询字段信息
     * <p>
     * 这里的字段名不带表名前缀
     *
     * @param tableName 查询表
     * @param fieldName 字段名
     */
    Optional<TableFieldInfo> getTableFieldInfoByName(@Nullable String tableName, String fieldName);

    /**
     * 获取记录数的表字段信息
     *
     * @param tableName      表名
     * @param fieldName      字段名
     * @param countDimension countDimension
     * @return Optional<TableFieldInfo>
     */
    Optional<TableFieldInfo> getTableFieldInfoOfCountMetric(String tableName, String fieldName, String countDimension);

    /**
     * 根据字段id获取字段信息
     *
     * @param fieldId 字段id
     * @return Optional<TableFieldInfo>
     */
    Optional<TableFieldInfo> getTableFieldInfoById(String fieldId);

    /**
     * 是否包含DC字段
     *
     * @return boolean
     */
    boolean containsDCFields();


    /**
     * 通过字段Id获取表Id
     *
     * @param fieldId 字段id
     * @return Optional<String>
     */
    Optional<String> getTableIdByFieldId(String fieldId);

    /**
     * 通过字段Id获取数据引擎类型
     *
     * @param fieldId 字段id
     * @return Optional<String>
     */
    Optional<String> getEngineTypeByFieldId(String fieldId);

    /**
     * 获取主题的 Schema 类
     *
     * @return SubjectSchemaBean
     */
    SubjectSchemaBean getSubjectSchemaBean();


    /**
     * 是否是指标字段
     *
     * @param fieldName 字段名称
     * @return boolean
     */
    boolean isMeasureField(String fieldName);

    /**
     * 获取指标维度
     *
     * @param fieldName 字段名称
     * @return MeasureIndexBean
     */
    Optional<MeasureIndexBean> getMeasureIndex(String fieldName);

    /**
     * 获取指标聚合值
     *
     * @param fieldName 字段名称
     * @return MeasureValue
     */
    Optional<MeasureValueBean> getMeasureValue(String fieldName);

    /**
     * 通过id判断是否是指标字段
     *
     * @param fieldId 字段id
     * @return boolean
     */
    boolean isMeasureFieldById(String fieldId);

    /**
     * 通过id获取指标维度
     *
     * @param targetId id
     * @return MeasureIndexBean
     */
    Optional<MeasureIndexBean> getMeasureIndexById(String targetId);

    /**
     * 通过id获取指标聚合
     *
     * @param targetId id
     * @return MeasureValueBean
     */
    Optional<MeasureValueBean> getMeasureValueById(String targetId);

    /**
     * 获取与当前这个条目相关联的分析行为
     *
     * @param item 查询的条目
     * @return List<AnalysisBehaviour>
     */
    List<AnalysisBehaviour> getAttachedAnalysisBehaviours(Item item);


    /**
     * 为一个条目添加分析行为
     *
     * @param item              条目
     * @param analysisBehaviour 分析行为
     */
    void addAttachedAnalysisBehaviour(Item item, AnalysisBehaviour analysisBehaviour);

    /**
     * 获取当前所有的全局分析行为
     *
     * @return List<GlobalBehaviour>
     */
    List<GlobalBehaviour> getAllGlobalBehaviours();

    /**
     * 获取当前处理的行为条目Item的上下文
     *
     * @return Optional
     */
    Optional<CurrentItemContext> getCurrentItemContext();

    /**
     * 该方法返回当前正在生成的图表类型。
     *
     * @return 返回一个 ChartType 枚举值，表示当前正在生成的图表类型。
     */
    ChartType getChartType();

    /**
     * 添加计算字段原始信息
     *
     * @param id             字段ID
     * @param originInfoBean 原始信息Bean
     */
    void putAddCalculatedColumnOriginInfo(String id, AddCalculatedColumnOriginInfoBean originInfoBean);

    /**
     * 根据给定的ID获取计算列原始信息Bean
     *
     * @param id 计算列ID
     * @return 返回计算列原始信息Bean
     */
    @Nullable
    AddCalculatedColumnOriginInfoBean getAddCalculatedColumnOriginInfoBean(String id);


    /**
     * 获取当前生成上下文中的语言信息，默认取 LanguageConfig 中的语言
     *
     * @return Locale
     */
    default Locale getContextLanguage() {
        // Used only when an implementation does not override it; FineWidgetGenerationContext
        // returns its constructor locale instead.
        return LanguageConfig.getInstance().getLocale();
    }

    /**
     * 当前正在处理的带全局分析行为的条目所持有的数据
     */
    interface CurrentItemContext {

        /**
         * The global behaviour that owns the item currently being processed.
         */
        GlobalBehaviour getCurrentGlobalBehaviour();

        /**
         * Id of the item currently being processed within that behaviour.
         */
        String getCurrentItemId();

        /**
         * Field info already resolved for the current item, so handlers need not look it up again.
         */
        TableFieldInfo getCurrentItemTableFieldInfo();

    }
}
