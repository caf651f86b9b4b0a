/*
 * Records the SSE events of a benchmark run and turns the JSON ones into a timeline of progress
 * steps. Each event is stored raw with its arrival time, then parsed for task status, duration and
 * a typed data payload. Parsing fills shared state on this object: the progress steps, the
 * concatenated thinking text, the last chart or chat payload, the error flag and message, and the
 * per-task durations. Readers call getProgressSummary and getThinkingContentString once collection
 * is done.
 */
package com.solberix.plugin.conversation.service.benchmark;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.conversation.dto.benchmark.SseProgressDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Benchmark SSE 采集结果
 */
@Data
public class BenchmarkSseResult {

    /**
     * SSE 事件记录类
     */
    @Data
    public static class SseEventRecord {
        /**
         * Milliseconds from System.currentTimeMillis taken when the event was collected, not a
         * time carried by the event.
         */
        private long timestamp;
        private Object rawEvent;
    }

    /**
     * SSE 进度步骤
     */
    @Data
    public static class SseProgressStep {
        private String taskId;
        private TaskStatus status;
        /**
         * Set only when the incoming status text matches no TaskStatus constant, so a step holds
         * either status or statusStr, never both.
         */
        private String statusStr;  // 原始字符串状态
        private long timestamp;
        /**
         * Copied from the event's "duration" field and null when the event has none.
         */
        private Long duration;
        private RetrievalResponseDTO.Type dataType;
        /**
         * Filled only when data.type matches no RetrievalResponseDTO.Type constant; the content
         * switch is then skipped and content stays null.
         */
        private String dataTypeStr;  // 原始字符串类型
        private String content;
    }

    /**
     * 所有 SSE 事件记录
     */
    private final List<SseEventRecord> allEvents = new ArrayList<>();

    /**
     * 进度步骤
     */
    private final List<SseProgressStep> progressSteps = new ArrayList<>();

    /**
     * 最终图表结果
     */
    private Object finalChartResult;

    /**
     * 思考过程内容
     */
    private StringBuilder thinkingContent = new StringBuilder();

    /**
     * 错误信息
     */
    private String errorMessage;

    /**
     * 是否成功
     */
    private boolean success = true;

    /**
     * 各阶段耗时
     */
    private Map<String, Long> phaseDurations = new HashMap<>();

    /**
     * 总耗时
     */
    private long totalDuration;

    /**
     * 开始时间
     */
    private long startTime;

    /**
     * Chat 结果数据
     */
    private Object chatResultData;

    /**
     * 收集 SSE 事件
     *
     * @param event SSE 事件对象
     */
    public void collectEvent(Object event) {
        long timestamp = System.currentTimeMillis();

        // 记录原始事件
        SseEventRecord record = new SseEventRecord();
        record.setTimestamp(timestamp);
        record.setRawEvent(event);
        allEvents.add(record);

        // 解析事件
        parseEvent(event, timestamp);
    }

    /**
     * 收集 SseEventBuilder 事件
     *
     * @param builder SSE 事件构建器
     */
    public void collectEventBuilder(SseEmitter.SseEventBuilder builder) {
        long timestamp = System.currentTimeMillis();

        // 记录原始事件
        SseEventRecord record = new SseEventRecord();
        record.setTimestamp(timestamp);
        // The builder is kept only as its toString text and never parsed, so these events add no
        // progress step and change no result fields.
        record.setRawEvent(builder.toString());
        allEvents.add(record);
    }

    /**
     * 解析 SSE 事件
     */
    private void parseEvent(Object event, long timestamp) {
        try {
            String eventStr = null;

            // Strings are parsed as they are, builders through toString, and any other object is
            // first serialized to JSON with fastjson.
            if (event instanceof String) {
                eventStr = (String) event;
            } else if (event instanceof SseEmitter.SseEventBuilder) {
                // SseEventBuilder 转换为 String
                eventStr = event.toString();
            } else {
                // 尝试 JSON 序列化
                eventStr = JSONObject.toJSONString(event);
            }

            // Only text whose first character is "{" is parsed; arrays, plain text or text with
            // leading whitespace are kept only as raw records.
            if (eventStr != null && eventStr.startsWith("{")) {
                JSONObject json = JSONObject.parseObject(eventStr);
                parseJsonEvent(json, timestamp);
            }
        } catch (Exception e) {
            // Failures are logged at debug level and swallowed; the raw record added in
            // collectEvent stays in allEvents.
            FineLoggerFactory.getLogger().debug("Failed to parse SSE event: " + e.getMessage());
        }
    }

    /**
     * 解析 JSON 格式事件
     */
    private void parseJsonEvent(JSONObject json, long timestamp) {
        try {
            String statusStr = json.getString("status");
            String taskId = json.getString("taskId");
            Long duration = json.getLong("duration");
            JSONObject data = json.getJSONObject("data");

            // A step is built for every JSON object event, even one with no status or taskId.
            SseProgressStep step = new SseProgressStep();
            step.setTaskId(taskId);
            step.setTimestamp(timestamp);
            step.setDuration(duration);

            // 映射 status
            if (statusStr != null) {
                try {
                    // valueOf is case-sensitive, so a status of "processing" fails the lookup and
                    // is kept in statusStr instead.
                    TaskStatus status = TaskStatus.valueOf(statusStr);
                    step.setStatus(status);
                } catch (IllegalArgumentException e) {
                    step.setStatusStr(statusStr);
                }
            }

            // 映射 dataType
            if (data != null) {
                String type = data.getString("type");
                if (type != null) {
                    try {
                        RetrievalResponseDTO.Type dataType = RetrievalResponseDTO.Type.valueOf(type);
                        step.setDataType(dataType);

                        // 根据 dataType 处理内容
                        switch (dataType) {
                            case STRING:
                                // 收集思考内容
                                JSONObject textData = data.getJSONObject("data");
                                if (textData != null) {
                                    String content = textData.getString("content");
                                    if (content != null) {
                                        thinkingContent.append(content);
                                        step.setContent(content);
                                    }
                                }
                                break;
                            case CHAT_RESPONSE:
                            case CHART:
                                // Only PROCESSING events update the result, and each one
                                // overwrites the previous, so the last chart or chat payload wins.
                                // If the inner data is missing or not a JSON object, the cast or
                                // the get throws, the outer catch logs it, and no step is added.
                                if (step.getStatus() == TaskStatus.PROCESSING) {
                                    finalChartResult = ((JSONObject) data.get("data")).get("content");
                                    chatResultData = ((JSONObject) data.get("data")).get("content");
                                    step.setContent("[Chart Data]");
                                }
                                break;
                            case ERROR_MESSAGE:
                                // Once any error event arrives, success stays false for the rest
                                // of the run.
                                success = false;
                                // String.valueOf turns a missing inner data field into the text
                                // "null".
                                errorMessage = String.valueOf(data.get("data"));
                                step.setContent(errorMessage);
                                break;
                            default:
                                // 其他类型直接记录内容
                                step.setContent(data.toJSONString());
                                break;
                        }
                    } catch (IllegalArgumentException e) {
                        step.setDataTypeStr(type);
                    }
                }
            }

            // 记录阶段耗时
            if (duration != null && taskId != null) {
                // A later event with the same taskId replaces the earlier duration.
                phaseDurations.put(taskId, duration);
            }

            // The step is added only after all mapping succeeds, so an exception anywhere above
            // drops it.
            progressSteps.add(step);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().debug("Failed to parse JSON event: " + e.getMessage());
        }
    }

    /**
     * 获取进度摘要
     */
    public List<SseProgressDTO> getProgressSummary() {
        // Keeps only START, SUCCESS and FAIL steps, which drops PROCESSING updates and steps whose
        // status text could not be mapped.
        return progressSteps.stream()
                .filter(s -> s.getStatus() == TaskStatus.START || s.getStatus() == TaskStatus.SUCCESS || s.getStatus() == TaskStatus.FAIL)
                .map(s -> {
                    SseProgressDTO dto = new SseProgressDTO();
                    dto.setTaskId(s.getTaskId());
                    dto.setStatus(s.getStatus() != null ? s.getStatus().name() : s.getStatusStr());
                    dto.setDuration(s.getDuration());
                    // Uses the enum name when the type was recognised, otherwise the raw type
                    // text, which may be null.
                    dto.setDataType(s.getDataType() != null ? s.getDataType().name() : s.getDataTypeStr());
                    return dto;
                })
                .collect(Collectors.toList());
    }

    /**
     * 获取思考内容字符串
     */
    public String getThinkingContentString() {
        // Returns all collected thinking chunks joined in arrival order, or an empty string if
        // none arrived.
        return thinkingContent.toString();
    }
}
