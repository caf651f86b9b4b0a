/*
 * Converts one conversation round between four forms: the in-memory ConversationHistoryRound, the
 * ConversationHistorySnapshot, the SessionHistoryRoundRecordBean row used for storage, and the
 * SessionHistoryRoundDTO sent to the front end. Saving goes round to snapshot to record. The
 * snapshot step encodes four-byte characters in the report and conclusion text. The record step
 * serializes the chart snapshots and the typed round result into strings. Loading runs
 * convertRecordToHistoryRound, which parses those strings and decodes the text again. The
 * HistoryRoundResultType picks both the result subclass and the record column, so the save
 * switches and load switches must stay in step on it.
 */
package com.solberix.plugin.conversation.session.history.util;

import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.QuotedInfoBean;
import com.solberix.plugin.conversation.bean.history.SessionHistoryRoundRecordBean;
import com.solberix.plugin.conversation.connector.bean.StreamReportBuffer;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AttributionTablesDTO;
import com.solberix.plugin.conversation.dto.chat.ChatSessionInfoDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import com.solberix.plugin.conversation.dto.history.SessionHistoryRoundDTO;
import com.solberix.plugin.conversation.session.history.ConversationChartSnapshot;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationHistorySnapshot;
import com.solberix.plugin.conversation.session.history.ConversationResolvedChart;
import com.solberix.plugin.conversation.session.history.result.AbstractHistoryRoundResult;
import com.solberix.plugin.conversation.session.history.result.HistoryRoundAnalysisBreakResult;
import com.solberix.plugin.conversation.session.history.result.HistoryRoundAnalysisPlanResult;
import com.solberix.plugin.conversation.session.history.result.HistoryRoundAttributionResult;
import com.solberix.plugin.conversation.session.history.result.HistoryRoundQueryDataResult;
import com.solberix.plugin.conversation.session.history.result.HistoryRoundResult;
import com.solberix.plugin.conversation.type.HistoryRoundResultType;
import com.solberix.plugin.conversation.type.QuotedStatusType;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import com.solberix.plugin.conversation.util.HistoryObjectMapper;
import com.solberix.plugin.conversation.util.UnicodeUtil;
import com.solberix.plugin.copilot.CopilotConfig;
import com.fr.third.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no fields; every method is static and builds its target object from the values of its
 * argument.
 */
public class ConversationHistoryConverter {

    /**
     * 基于当前的内存模型，转换一份会话历史快照
     */
    public static ConversationHistorySnapshot convertHistoryRoundToSnapshot(ConversationHistoryRound historyRound) {
        ConversationHistorySnapshot snapshot = new ConversationHistorySnapshot();
        snapshot.setQueryId(historyRound.getQueryId());
        snapshot.setOriginQuery(historyRound.getOriginQuery());
        snapshot.setResponseStrategy(historyRound.getResponseStrategy());
        snapshot.setQueryTime(historyRound.getQueryTime());
        // The round's lastModifiedTime is stored as updateTime, and convertRecordToHistoryRound
        // maps updateTime back to lastModifiedTime.
        snapshot.setUpdateTime(historyRound.getLastModifiedTime());
        snapshot.setConversationMode(historyRound.getConversationMode());
        snapshot.setTagId(historyRound.getTagId());
        snapshot.setSubjectId(historyRound.getSubjectId());
        snapshot.setErrorCode(historyRound.getErrorCode());
        snapshot.setErrorMsg(historyRound.getErrorMsg());
        snapshot.setStatus(historyRound.getStatus());
        snapshot.setIntentionStatus(historyRound.getIntentionStatus());
        // 当前记录
        snapshot.setReport(encodeStreamReportUnicode(historyRound.getReport()));
        // Without an intention status the round has no typed result. The snapshot then leaves
        // roundResultType, chart snapshots and round result unset, and
        // convertHistorySnapshotToRecord skips its typed fields in turn.
        if (historyRound.getIntentionStatus() != null) {
            // 当前的ROUND结果类型
            HistoryRoundResultType historyRoundResultType = HistoryRoundResultType.getTypeByIntentionStatus(historyRound.getIntentionStatus());
            snapshot.setRoundResultType(historyRoundResultType);
            // 这里为了避免内存中的数据被修改这里基于内存模型，重新提取一份当前图表信息
            List<ConversationChartSnapshot> chartSnapshots = new ArrayList<>();
            for (ConversationResolvedChart resolvedChart : historyRound.getResolvedCharts()) {
                ConversationChartSnapshot chartSnapshot = new ConversationChartSnapshot(resolvedChart);
                chartSnapshots.add(chartSnapshot);
            }
            snapshot.setChartSnapshots(chartSnapshots);
            // Passing true makes the stored conclusion an encoded copy; the round's own conclusion
            // object is not replaced.
            snapshot.setRoundResult(buildHistoryRoundResult(historyRoundResultType, historyRound, true));
        }
        return snapshot;
    }

    /**
     * Picks the result subclass for the type and fills its type-specific fields, then sets the
     * four fields that all subclasses share. A type outside the four handled cases returns null
     * before the shared fields are set, so the snapshot gets no round result.
     */
    private static HistoryRoundResult buildHistoryRoundResult(HistoryRoundResultType historyRoundResultType,
                                                              ConversationHistoryRound historyRound,
                                                              boolean needUnicodeEncode) {
        AbstractHistoryRoundResult result;
        // The conclusion is prepared before the switch. When needUnicodeEncode is false, the
        // round's own ConclusionDTO instance is passed on, not a copy.
        ConclusionDTO conclusionDTO = needUnicodeEncode ? encodeConclusionUnicode(historyRound.getConclusion()) : historyRound.getConclusion();
        switch (historyRoundResultType) {
            case DATA_QUERY:
                HistoryRoundQueryDataResult queryDataResult = new HistoryRoundQueryDataResult();
                queryDataResult.setSubjectOptions(historyRound.getSubjectOptions());
                result = queryDataResult;
                break;
            case ANALYSIS_BREAK:
                HistoryRoundAnalysisBreakResult analysisBreakResult = new HistoryRoundAnalysisBreakResult();
                analysisBreakResult.setQueryAnalysis(historyRound.getQueryAnalysis());
                result = analysisBreakResult;
                break;
            case ANALYSIS_PLAN:
                // A plan result has no type-specific fields; only the shared fields below are
                // filled.
                result = new HistoryRoundAnalysisPlanResult();
                break;
            case ATTRIBUTION:
                result = getHistoryRoundAttributionResult(historyRound);
                break;
            default:
                return null;
        }
        result.setIntentionStatus(historyRound.getIntentionStatus());
        result.setQuotedInfo(historyRound.getQuotedInfo());
        result.setConclusion(conclusionDTO);
        result.setDisambiguationBeans(historyRound.getDisambiguationBeans());
        return result;
    }

    @NotNull
    private static HistoryRoundAttributionResult getHistoryRoundAttributionResult(ConversationHistoryRound historyRound) {
        HistoryRoundAttributionResult attributionResult = new HistoryRoundAttributionResult();
        attributionResult.setAttributionResult(historyRound.getAttributionResult());
        attributionResult.setDimensionAttributionTablesDTO(historyRound.getDimensionAttributionTablesDTO());
        attributionResult.setCombinationAttributionTablesDTO(historyRound.getCombinationAttributionTablesDTO());
        attributionResult.setAttributionDecompositionNodeDTO(historyRound.getAttributionDecompositionNodeDTO());
        return attributionResult;
    }



    /**
     * 基于record转换一份会话历史
     */
    public static ConversationHistoryRound convertRecordToHistoryRound(SessionHistoryRoundRecordBean recordBean) {
        // Rebuilds a round from a stored row. Fields this method does not set, such as the subject
        // status, keep the defaults of the new round.
        ConversationHistoryRound historyRound = new ConversationHistoryRound();
        historyRound.setQueryId(recordBean.getQueryId());
        historyRound.setOriginQuery(recordBean.getOriginQuery());
        historyRound.setConversationMode(recordBean.getConversationMode());
        // The strategy is stored as an enum name written with name() by
        // convertHistorySnapshotToRecord. valueOf throws IllegalArgumentException for a name that
        // matches no constant, and a null column leaves the strategy unset.
        Optional.ofNullable(recordBean.getResponseStrategy()).ifPresent(r -> historyRound.setResponseStrategy(ResponseStrategy.valueOf(r)));
        historyRound.setQueryTime(recordBean.getQueryTime());
        historyRound.setLastModifiedTime(recordBean.getUpdateTime());
        historyRound.setStatus(recordBean.getQueryStatus());
        historyRound.setTagId(recordBean.getTagId());
        historyRound.setSubjectId(recordBean.getSubjectId());
        historyRound.setErrorCode(recordBean.getErrorCode());
        historyRound.setErrorMsg(recordBean.getErrorMsg());
        // 衍生图不做持久化，初始化为空列表
        historyRound.setDerivedCharts(new ArrayList<>());
        // 如果存在report记录的话
        historyRound.setReport(decodeStreamReportUnicode(recordBean.getReport()));
        // The typed result, the intention status and the charts are restored only when a result
        // type was stored, mirroring the guard in convertHistorySnapshotToRecord.
        if (recordBean.getRoundResultType() != null) {
            convertHistoryRoundResult(recordBean, historyRound, recordBean.getRoundResultType());
            historyRound.setIntentionStatus(recordBean.getIntentionStatus());
            // The chart snapshots are stored as one serialized list string. Each parsed snapshot
            // becomes a new resolved chart with no widget bean and derived set to false.
            List<ConversationChartSnapshot> chartSnapshots = HistoryObjectMapper.readList(recordBean.getResolvedCharts(), new TypeReference<List<ConversationChartSnapshot>>() {
            });
            List<ConversationResolvedChart> resolvedCharts = chartSnapshots.stream().map(ConversationHistoryConverter::convertChartSnapshotToResolvedChart).collect(Collectors.toList());
            historyRound.setResolvedChartsByOriginCharts(resolvedCharts);
            // The model id and completed query come from the first chart snapshot only. A record
            // with no stored chart leaves them unset.
            if (!chartSnapshots.isEmpty()) {
                historyRound.setModelId(chartSnapshots.get(0).getModelId());
                historyRound.setCompletedQuery(chartSnapshots.get(0).getTransferredQuestion());
            }
        }
        return historyRound;
    }

    /**
     * Reads the serialized result from the column that matches the type and copies its
     * type-specific fields back onto the round. It then restores the shared quoted info,
     * conclusion and disambiguation beans. Each case is the inverse of one case in
     * setHistoryRoundResultByType, so the column must hold a value of that case's class.
     */
    private static void convertHistoryRoundResult(SessionHistoryRoundRecordBean recordBean, ConversationHistoryRound historyRound, HistoryRoundResultType type) {
        AbstractHistoryRoundResult result;
        switch (type) {
            case DATA_QUERY:
                HistoryRoundQueryDataResult queryDataResult = HistoryObjectMapper.read(recordBean.getQueryDataResult(), HistoryRoundQueryDataResult.class);
                historyRound.setSubjectOptions(queryDataResult.getSubjectOptions());
                result = queryDataResult;
                break;
            case ANALYSIS_BREAK:
                HistoryRoundAnalysisBreakResult analysisBreakResult = HistoryObjectMapper.read(recordBean.getAnalysisBreakResult(), HistoryRoundAnalysisBreakResult.class);
                historyRound.setQueryAnalysis(analysisBreakResult.getQueryAnalysis());
                result = analysisBreakResult;
                break;
            case ANALYSIS_PLAN:
                result = HistoryObjectMapper.read(recordBean.getAnalysisPlanResult(), HistoryRoundAnalysisPlanResult.class);
                break;
            case ATTRIBUTION:
                HistoryRoundAttributionResult attributionResult = HistoryObjectMapper.read(recordBean.getAttributionResult(), HistoryRoundAttributionResult.class);
                historyRound.setAttributionResult(attributionResult.getAttributionResult());
                historyRound.setDimensionAttributionTablesDTO(attributionResult.getDimensionAttributionTablesDTO());
                historyRound.setCombinationAttributionTablesDTO(attributionResult.getCombinationAttributionTablesDTO());
                historyRound.setAttributionDecompositionNodeDTO(attributionResult.getAttributionDecompositionNodeDTO());
                result = attributionResult;
                break;
            default:
                // An unhandled type leaves the round without quoted info, conclusion or
                // disambiguation beans.
                return;
        }
        historyRound.setQuotedInfo(result.getQuotedInfo());
        // Reverses the encoding that buildHistoryRoundResult applied when the snapshot was made.
        historyRound.setConclusion(decodeConclusionUnicode(result.getConclusion()));
        historyRound.setDisambiguationBeans(result.getDisambiguationBeans());
    }

    /**
     * 基于当前历史快照记录，转换一份record结果，准备给存进DB中
     */
    public static SessionHistoryRoundRecordBean convertHistorySnapshotToRecord(String sessionId, ConversationHistorySnapshot historySnapshot) {
        // Flattens a snapshot into a row for one session; sessionId is the only value not taken
        // from the snapshot.
        SessionHistoryRoundRecordBean sessionHistoryRoundRecordBean = new SessionHistoryRoundRecordBean();
        sessionHistoryRoundRecordBean.setQueryId(historySnapshot.getQueryId());
        sessionHistoryRoundRecordBean.setSessionId(sessionId);
        sessionHistoryRoundRecordBean.setOriginQuery(historySnapshot.getOriginQuery());
        // Only the enum name is stored, and convertRecordToHistoryRound turns it back with
        // valueOf.
        Optional.ofNullable(historySnapshot.getResponseStrategy()).ifPresent(f -> sessionHistoryRoundRecordBean.setResponseStrategy(f.name()));
        sessionHistoryRoundRecordBean.setQueryTime(historySnapshot.getQueryTime());
        sessionHistoryRoundRecordBean.setUpdateTime(historySnapshot.getUpdateTime());
        sessionHistoryRoundRecordBean.setConversationMode(historySnapshot.getConversationMode());
        sessionHistoryRoundRecordBean.setTagId(historySnapshot.getTagId());
        sessionHistoryRoundRecordBean.setSubjectId(historySnapshot.getSubjectId());
        sessionHistoryRoundRecordBean.setErrorCode(historySnapshot.getErrorCode());
        sessionHistoryRoundRecordBean.setErrorMsg(historySnapshot.getErrorMsg());
        sessionHistoryRoundRecordBean.setQueryStatus(historySnapshot.getStatus());
        // This guard tests roundResultType, while the snapshot side tests the intention status.
        // convertHistoryRoundToSnapshot sets both inside the same branch, so both guards select
        // the same rounds.
        if (historySnapshot.getRoundResultType() != null) {
            sessionHistoryRoundRecordBean.setIntentionStatus(historySnapshot.getIntentionStatus());
            sessionHistoryRoundRecordBean.setRoundResultType(historySnapshot.getRoundResultType());
            // The chart snapshots become one serialized list string, which is read back on load
            // with readList and a list TypeReference.
            sessionHistoryRoundRecordBean.setResolvedCharts(HistoryObjectMapper.writeList(historySnapshot.getChartSnapshots(), ConversationChartSnapshot.class));
            setHistoryRoundResultByType(sessionHistoryRoundRecordBean, historySnapshot);
        }
        return sessionHistoryRoundRecordBean;
    }

    /**
     * Serializes the whole round result into one of four columns chosen by the type and leaves the
     * other three unset. On load, the stored roundResultType is therefore what locates the filled
     * column.
     */
    private static void setHistoryRoundResultByType(SessionHistoryRoundRecordBean sessionHistoryRoundRecordBean, ConversationHistorySnapshot historySnapshot) {
        switch (historySnapshot.getRoundResultType()) {
            case DATA_QUERY:
                sessionHistoryRoundRecordBean.setQueryDataResult(HistoryObjectMapper.writeValueAsString(historySnapshot.getRoundResult()));
                break;
            case ANALYSIS_BREAK:
                sessionHistoryRoundRecordBean.setAnalysisBreakResult(HistoryObjectMapper.writeValueAsString(historySnapshot.getRoundResult()));
                break;
            case ANALYSIS_PLAN:
                sessionHistoryRoundRecordBean.setAnalysisPlanResult(HistoryObjectMapper.writeValueAsString(historySnapshot.getRoundResult()));
                break;
            case ATTRIBUTION:
                sessionHistoryRoundRecordBean.setAttributionResult(HistoryObjectMapper.writeValueAsString(historySnapshot.getRoundResult()));
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * 基于图表快照中的数据转为内存有用的数据
     */
    public static ConversationResolvedChart convertChartSnapshotToResolvedChart(ConversationChartSnapshot chartSnapshot) {
        // The snapshot's parsedQuery becomes the chart query, and its status becomes the chart's
        // intention status.
        ConversationResolvedChart resolvedChart = new ConversationResolvedChart();
        resolvedChart.setQuery(chartSnapshot.getParsedQuery());
        resolvedChart.setTransferredQuestion(chartSnapshot.getTransferredQuestion());
        resolvedChart.setSubjectId(chartSnapshot.getSubjectId());
        resolvedChart.setModelId(chartSnapshot.getModelId());
        resolvedChart.setChartId(chartSnapshot.getChartId());
        resolvedChart.setIntentionStatus(chartSnapshot.getStatus());
        // No widget bean is restored from a snapshot, so the loaded chart carries none.
        resolvedChart.setWidgetBean(null);
        // The stored intention is turned back into a string and re-parsed by
        // IntentionUtils.safeReadIntention. A null intention leaves the field unset.
        Optional.ofNullable(chartSnapshot.getIntention()).ifPresent(f -> resolvedChart.setIntention(IntentionUtils.safeReadIntention(f.toString())));
        resolvedChart.setChartType(chartSnapshot.getChartType());
        resolvedChart.setChartDescription(chartSnapshot.getChartDescription());
        resolvedChart.setConclusionContent(chartSnapshot.getConclusionContent());
        resolvedChart.setPredictable(chartSnapshot.isPredictable());
        resolvedChart.setPredicted(chartSnapshot.isPredicted());
        resolvedChart.setOutlierCheckResult(chartSnapshot.getOutlierCheckResult());
        // Each chart rebuilt here comes from a persisted snapshot, so derived is fixed to false.
        resolvedChart.setDerived(false);
        resolvedChart.setMetricUnitList(chartSnapshot.getMetricUnitList());
        resolvedChart.setQuotedInfo(chartSnapshot.getQuotedInfo());
        return resolvedChart;
    }

    /**
     * 基于给定的当前内存会话历史轮次数据，转换为前端回传DTO数据
     */
    public static SessionHistoryRoundDTO convertHistoryRoundToDTO(ConversationHistoryRound historyRound) {
        // Builds the view for the front end from in-memory data. Unlike the snapshot path, the
        // report is passed through without Unicode encoding.
        SessionHistoryRoundDTO roundDTO = new SessionHistoryRoundDTO();
        // 当前列表映射数据
        roundDTO.setQueryId(historyRound.getQueryId());
        roundDTO.setOriginQuery(historyRound.getOriginQuery());
        roundDTO.setResponseStrategy(historyRound.getResponseStrategy());
        roundDTO.setQueryTime(historyRound.getQueryTime());
        roundDTO.setUpdateTime(historyRound.getLastModifiedTime());
        roundDTO.setConversationMode(historyRound.getConversationMode());
        roundDTO.setTagId(historyRound.getTagId());
        roundDTO.setSubjectId(historyRound.getSubjectId());
        roundDTO.setErrorCode(historyRound.getErrorCode());
        roundDTO.setErrorMsg(historyRound.getErrorMsg());
        roundDTO.setStatus(historyRound.getStatus());
        // 基础会话消息回传
        roundDTO.setReport(historyRound.getReport());
        roundDTO.setSubjectStatus(historyRound.getSubjectStatus());
        // session info
        roundDTO.setSessionInfo(new ChatSessionInfoDTO(historyRound.getTagId(), historyRound.getSubjectId()));
        // dto quoted info
        QuotedInfoBean historyQuotedInfo = historyRound.getQuotedInfo();
        if (historyQuotedInfo != null) {
            // 状态为可引用的情况下，判断当前这条数据的可引用与否
            if (historyQuotedInfo.getQuotedStatusType() != QuotedStatusType.UNSUPPORTED) {
                // 这里对当前轮次数量和全局限制进行比较
                boolean isUnderMaxTurnRounds = historyQuotedInfo.getQuotedRound() < CopilotConfig.getInstance().getMaxTurnRounds();
                // 直接覆盖内存中引用信息的状态
                historyQuotedInfo.setQuotedEnable(isUnderMaxTurnRounds);
                historyQuotedInfo.setQuotedStatusType(isUnderMaxTurnRounds ? QuotedStatusType.NORMAL : QuotedStatusType.EXCEED_MAX_ROUNDS);
            }
            roundDTO.setQuotedInfo(QuotedInfoDTO.fromQuotedInfoBean(historyQuotedInfo));
        }

        // The result type, chat result and attribution tables are filled only for rounds that have
        // an intention status.
        if (historyRound.getIntentionStatus() != null) {
            // round 相关的数据
            HistoryRoundResultType historyRoundResultType = HistoryRoundResultType.getTypeByIntentionStatus(historyRound.getIntentionStatus());
            roundDTO.setRoundResultType(historyRoundResultType);
            // 图表相关数据
            roundDTO.setChatResult(AIChatResultDTO.fromConversationHistoryRound(historyRound));
            // 归因相关的DTO回传
            roundDTO.setAttributionTables(buildAttributionTablesDTO(historyRound));

        }
        return roundDTO;
    }

    private static AttributionTablesDTO buildAttributionTablesDTO(ConversationHistoryRound historyRound) {
        AttributionTablesDTO attributionTablesDTO = new AttributionTablesDTO();
        attributionTablesDTO.setDimensionAttributionTablesDTO(historyRound.getDimensionAttributionTablesDTO());
        attributionTablesDTO.setCombinationAttributionTablesDTO(historyRound.getCombinationAttributionTablesDTO());
        attributionTablesDTO.setAttributionDecompositionNodeDTO(historyRound.getAttributionDecompositionNodeDTO());
        return attributionTablesDTO;
    }

    /**
     * 对conclusionDTO执行unicode编码
     * 对4字节unicode字符进行编码
     */
    public static ConclusionDTO encodeConclusionUnicode(ConclusionDTO conclusionDTO) {
        if (conclusionDTO == null) {
            return null;
        }
        // Only the title and the content's query text survive, because the content is rebuilt as a
        // simple sentence from the encoded text. A non-null conclusion must have non-null content.
        String encodedConclusionContent = UnicodeUtil.encodeFourByteChars(conclusionDTO.getContent().getQuery());
        return new ConclusionDTO(conclusionDTO.getTitle(), QuerySentence.createSimpleSentence(encodedConclusionContent));
    }

    /**
     * 将conclusionDTO还原成原始数据
     */
    private static ConclusionDTO decodeConclusionUnicode(ConclusionDTO conclusionDTO) {
        if (conclusionDTO == null) {
            return null;
        }
        // Does the same rebuild as encodeConclusionUnicode but with decoding. The two must use
        // matching UnicodeUtil calls so that a save and load returns the original text.
        String encodedConclusionContent = UnicodeUtil.decodeFourByteChars(conclusionDTO.getContent().getQuery());
        return new ConclusionDTO(conclusionDTO.getTitle(), QuerySentence.createSimpleSentence(encodedConclusionContent));
    }

    /**
     * 对StreamReportBuffer执行 unicode编码
     */
    public static StreamReportBuffer encodeStreamReportUnicode(StreamReportBuffer streamReportBuffer) {
        if (streamReportBuffer == null) {
            return null;
        }
        // Returns a new buffer and leaves the given one untouched, carrying the finish reason and
        // error flag over unchanged. Both content builders must be non-null because toString is
        // called on them directly.
        String reasoningContent = UnicodeUtil.encodeFourByteChars(streamReportBuffer.getReasoningContent().toString());
        String content = UnicodeUtil.encodeFourByteChars(streamReportBuffer.getContent().toString());
        return new StreamReportBuffer(new StringBuilder(reasoningContent), new StringBuilder(content),
                streamReportBuffer.getFinishReason(), streamReportBuffer.isHasError());
    }

    /**
     * 将StreamReportBuffer还原成原始数据
     */
    private static StreamReportBuffer decodeStreamReportUnicode(StreamReportBuffer streamReportBuffer) {
        if (streamReportBuffer == null) {
            return null;
        }
        // Inverse of encodeStreamReportUnicode, applied when a report is loaded from a record.
        String reasoningContent = UnicodeUtil.decodeFourByteChars(streamReportBuffer.getReasoningContent().toString());
        String content = UnicodeUtil.decodeFourByteChars(streamReportBuffer.getContent().toString());
        return new StreamReportBuffer(new StringBuilder(reasoningContent), new StringBuilder(content),
                streamReportBuffer.getFinishReason(), streamReportBuffer.isHasError());
    }
}
