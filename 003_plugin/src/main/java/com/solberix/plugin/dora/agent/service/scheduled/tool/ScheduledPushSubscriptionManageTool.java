/*
 * Exposes a tool through which an agent creates, lists, edits, deletes and switches on or off the
 * current user's scheduled push subscriptions. call pulls the action and arguments from the
 * request, then finds the user, agent, conversation, locale and run scene from the skill context,
 * falling back to McpUserContext. It then either forwards the action to ScheduledPushTaskService
 * or, in preview runs, builds a simulated task card without writing anything. Every result, real
 * or simulated, goes through formatFrontendResponse, which reduces task DTOs to plain maps of
 * frontend fields. inputSchema and its helpers build the JSON-schema-like map that the definition
 * advertises.
 */
package com.solberix.plugin.dora.agent.service.scheduled.tool;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.dora.agent.bean.PushChannel;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.bean.enums.ChannelType;
import com.solberix.plugin.dora.agent.bean.enums.IntervalUnit;
import com.solberix.plugin.dora.agent.bean.enums.PushFrequency;
import com.solberix.plugin.dora.agent.bean.enums.TaskStatus;
import com.solberix.plugin.dora.agent.bean.enums.TaskType;
import com.solberix.plugin.dora.agent.core.mcp.McpUserContext;
import com.solberix.plugin.dora.agent.core.session.AgentRunScene;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushTaskService;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushTaskDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@AutoBind
public class ScheduledPushSubscriptionManageTool implements Tool {

    /**
     * Registered tool name; it is also the first value passed to the ToolDefinition.
     */
    public static final String TOOL_NAME = "scheduled_push.manage_subscription";

    /**
     * Looked up once, when the instance is built, so ConversationContext must already hold this
     * service by then. Real actions go through it, and preview runs only call its getTaskDetail.
     */
    private final ScheduledPushTaskService taskService = ConversationContext.getBean(ScheduledPushTaskService.class);

    /**
     * Builds the static definition: name, title, a description that tells the model the action
     * rules enforced in call, and the input schema. The text is the same for every locale passed
     * in.
     */
    @Override
    public ToolDefinition getDefinition(Locale locale) {
        return new ToolDefinition(
                TOOL_NAME,
                "Scheduled Push Subscription Management",
                "Create, query, update, delete, activate or deactivate the current user's "
                        + "conversation subscription tasks. Query returns both accessible agent built-in scheduled push tasks and user-created subscriptions by default. "
                        + "Agent built-in scheduled push tasks cannot be modified or deleted, but ACTIVATE/DEACTIVATE toggles whether the current user receives their pushes. "
                        + "In preview runs, QUERY reads real tasks, while other actions only simulate frontend cards and do not change persisted configuration. "
                        + "In scheduled runs, only QUERY is allowed.",
                inputSchema(),
                Collections.emptyMap(),
                ToolAnnotations.builder().build()
        );
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        // Every failure below, including the IllegalArgumentException from requiredTaskId or
        // parseChannels and a NumberFormatException from intArg, ends in the catch and returns its
        // message as a failed result rather than propagating.
        try {
            Map<String, Object> args = request == null ? null : request.getArguments();
            // upper trims and upper-cases, so " open " becomes "OPEN" and matches the ACTIVATE
            // branch.
            String action = upper(stringArg(args, "action"));
            if (StringUtils.isBlank(action)) {
                return failure("action is required");
            }
            // The user check comes before the run-scene checks, so scheduled and preview runs also
            // fail without a user id.
            UserAuthority user = resolveUserAuthority(context);
            if (user == null || StringUtils.isBlank(user.getUserId())) {
                return failure("user context is required");
            }
            Locale locale = resolveLocale(args);
            // An explicit agentId argument wins, then the session's agent, then McpUserContext.
            String agentId = resolveAgentId(context, args);
            // An explicit conversationId argument wins, and the session id is used only when it is
            // blank.
            String conversationId = stringArg(args, "conversationId");
            if (StringUtils.isBlank(conversationId)) {
                conversationId = resolveSessionId(context);
            }
            AgentRunScene runScene = resolveRunScene(context);
            // Scheduled runs are checked before preview runs, and any action other than QUERY is
            // refused there. A null scene, with no agent context or no "agentRunScene" entry,
            // takes the normal path.
            if (AgentRunScene.SCHEDULED == runScene && !"QUERY".equals(action)) {
                return failure("scheduled run can only query conversation subscriptions");
            }
            if (AgentRunScene.PREVIEW == runScene && !"QUERY".equals(action)) {
                // In preview, every action other than QUERY, including unrecognised ones, is
                // simulated and nothing is persisted.
                return simulatePreviewAction(action, args, agentId, conversationId, user, locale);
            }

            if ("CREATE".equals(action)) {
                return success(action, taskService.createConversationUserSubscription(buildBean(args, null, agentId), conversationId, user, locale), null);
            }
            if ("QUERY".equals(action)) {
                // taskSource is passed through unparsed, so a null value leaves the filtering to
                // the service.
                return success(action, taskService.queryUserTasks(stringArg(args, "taskSource"), agentId, user, locale), null);
            }
            if ("UPDATE".equals(action)) {
                String taskId = requiredTaskId(args);
                ScheduledPushTaskBean bean = buildBean(args, taskId, agentId);
                // Without an explicit status, the update keeps the task's stored status.
                bean.setStatus(TaskStatus.fromString(stringArg(args, "status")));
                taskService.updateUserSubscription(bean, user, locale);
                // After the update, the task is read again so the response shows the stored values
                // and not just the submitted bean.
                return success(action, taskService.getTaskDetail(taskId, user, locale), taskId);
            }
            if ("DELETE".equals(action)) {
                String taskId = requiredTaskId(args);
                taskService.deleteUserSubscription(taskId, user);
                // Delete has no result object, so the response falls back to a single-task list
                // holding only the id.
                return success(action, null, taskId);
            }
            if ("ACTIVATE".equals(action) || "OPEN".equals(action)) {
                String taskId = requiredTaskId(args);
                // Both the ACTIVATE and OPEN spellings reach the same toggle; the response reports
                // either one as "OPENED".
                return toggleTaskAvailability(action, taskId, true, user, locale);
            }
            if ("DEACTIVATE".equals(action) || "CLOSE".equals(action)) {
                String taskId = requiredTaskId(args);
                return toggleTaskAvailability(action, taskId, false, user, locale);
            }
            return failure("Unsupported action: " + action);
        } catch (Exception e) {
            // The full stack trace is logged here, while the caller receives only the message, or
            // the default text when the message is blank.
            FineLoggerFactory.getLogger().error("Scheduled push subscription MCP tool failed", e);
            return failure(e.getMessage());
        }
    }

    /**
     * Maps raw arguments onto a new bean for CREATE and UPDATE. Absent scalar arguments become
     * null fields, apart from status, which falls back to ACTIVE. taskId is null for CREATE and
     * the required id for UPDATE.
     */
    private ScheduledPushTaskBean buildBean(Map<String, Object> args, String taskId, String defaultAgentId) {
        ScheduledPushTaskBean bean = new ScheduledPushTaskBean();
        bean.setId(taskId);
        bean.setAgentId(firstNonBlank(stringArg(args, "agentId"), defaultAgentId));
        bean.setTaskName(stringArg(args, "taskName"));
        bean.setTaskPrompt(stringArg(args, "taskPrompt"));
        bean.setPushFrequency(PushFrequency.fromString(stringArg(args, "pushFrequency")));
        bean.setCronExpression(stringArg(args, "cronExpression"));
        bean.setIntervalValue(intArg(args, "intervalValue"));
        bean.setIntervalUnit(IntervalUnit.fromString(stringArg(args, "intervalUnit")));
        TaskStatus status = TaskStatus.fromString(stringArg(args, "status"));
        bean.setStatus(status == null ? TaskStatus.ACTIVE : status);
        // Channels stay null when the argument is absent; when present they are validated, and an
        // invalid entry aborts the whole call.
        bean.setChannels(parseChannels(args == null ? null : args.get("channels")));
        return bean;
    }

    /**
     * Reads the scene that the agent runtime stored under "agentRunScene". A value of another type
     * throws ClassCastException, which call turns into a failure.
     */
    private AgentRunScene resolveRunScene(SkillContext context) {
        if (context == null || context.getAgentContext() == null) {
            return null;
        }
        return (AgentRunScene) context.getAgentContext().getRuntimeContext("agentRunScene");
    }

    /**
     * Builds a simulated task card. For non-CREATE actions with a taskId it starts from the real
     * stored task; otherwise it starts from a synthetic active user subscription. Arguments are
     * then overlaid and the action is applied, and the card is marked previewMode true and
     * effective false.
     */
    private ToolResult simulatePreviewAction(String action,
                                             Map<String, Object> args,
                                             String agentId,
                                             String conversationId,
                                             UserAuthority user,
                                             Locale locale) {
        String taskId = stringArg(args, "taskId");
        ScheduledPushTaskDTO task = null;
        // CREATE never loads a stored task, even when a taskId is supplied; that id only names the
        // synthetic card.
        if (!"CREATE".equals(action) && StringUtils.isNotBlank(taskId)) {
            try {
                task = taskService.getTaskDetail(taskId, user, locale);
            } catch (Exception ex) {
                // A lookup failure is logged at info level and not returned, so the preview still
                // renders a synthetic card.
                FineLoggerFactory.getLogger().info("Preview scheduled push detail unavailable, taskId={}", taskId);
            }
        }
        if (task == null) {
            task = new ScheduledPushTaskDTO();
            // With no taskId, the card gets the fixed id "preview-user-subscription".
            task.setId(StringUtils.defaultIfBlank(taskId, "preview-user-subscription"));
            task.setTaskType(TaskType.USER_SUBSCRIPTION);
            task.setTaskSource(TaskType.USER_SUBSCRIPTION.name());
            task.setStatus(TaskStatus.ACTIVE);
            task.setReceiveEnabled(true);
        }
        // Arguments are applied before the action so the action decides the final state. For
        // example, status INACTIVE together with ACTIVATE on a user subscription ends as ACTIVE.
        applyPreviewArgs(task, args, agentId, conversationId);
        applyPreviewAction(task, action);
        return success(action, task, task.getId(), true);
    }

    /**
     * Unlike buildBean, this overlays only values that are present: blank strings, unparsable
     * enums and absent channels leave the loaded or synthetic values untouched.
     */
    private void applyPreviewArgs(ScheduledPushTaskDTO task,
                                  Map<String, Object> args,
                                  String agentId,
                                  String conversationId) {
        String resolvedAgentId = firstNonBlank(stringArg(args, "agentId"), agentId);
        if (StringUtils.isNotBlank(resolvedAgentId)) {
            task.setAgentId(resolvedAgentId);
        }
        if (StringUtils.isNotBlank(conversationId)) {
            task.setConversationId(conversationId);
        }
        String taskName = stringArg(args, "taskName");
        if (StringUtils.isNotBlank(taskName)) {
            task.setTaskName(taskName);
        }
        String taskPrompt = stringArg(args, "taskPrompt");
        if (StringUtils.isNotBlank(taskPrompt)) {
            task.setTaskPrompt(taskPrompt);
        }
        PushFrequency pushFrequency = PushFrequency.fromString(stringArg(args, "pushFrequency"));
        if (pushFrequency != null) {
            task.setPushFrequency(pushFrequency);
        }
        String cronExpression = stringArg(args, "cronExpression");
        if (StringUtils.isNotBlank(cronExpression)) {
            task.setCronExpression(cronExpression);
        }
        Integer intervalValue = intArg(args, "intervalValue");
        if (intervalValue != null) {
            task.setIntervalValue(intervalValue);
        }
        IntervalUnit intervalUnit = IntervalUnit.fromString(stringArg(args, "intervalUnit"));
        if (intervalUnit != null) {
            task.setIntervalUnit(intervalUnit);
        }
        TaskStatus status = TaskStatus.fromString(stringArg(args, "status"));
        if (status != null) {
            task.setStatus(status);
        }
        // An explicit empty array still replaces the channels with an empty list, because
        // parseChannels returns null only when the argument is absent.
        List<PushChannel> channels = parseChannels(args == null ? null : args.get("channels"));
        if (channels != null) {
            task.setChannels(channels);
        }
    }

    /**
     * Mirrors toggleTaskAvailability without persisting. Agent built-in tasks flip only the user's
     * receive flag, while user subscriptions change their status. Other actions, such as DELETE or
     * UPDATE, leave the card as the arguments set it.
     */
    private void applyPreviewAction(ScheduledPushTaskDTO task, String action) {
        if ("ACTIVATE".equals(action) || "OPEN".equals(action)) {
            if (task.getTaskType() == TaskType.AGENT_PUSH) {
                task.setReceiveEnabled(true);
            } else {
                task.setStatus(TaskStatus.ACTIVE);
            }
        }
        if ("DEACTIVATE".equals(action) || "CLOSE".equals(action)) {
            if (task.getTaskType() == TaskType.AGENT_PUSH) {
                task.setReceiveEnabled(false);
            } else {
                task.setStatus(TaskStatus.INACTIVE);
            }
        }
    }

    /**
     * The stored task is read first to choose the path. An AGENT_PUSH task changes only this
     * user's receive preference, while any other task, or a null lookup result, is treated as a
     * user subscription and activated or deactivated. A second read then returns the resulting
     * state.
     */
    private ToolResult toggleTaskAvailability(String action,
                                              String taskId,
                                              boolean enabled,
                                              UserAuthority user,
                                              Locale locale) {
        ScheduledPushTaskDTO task = taskService.getTaskDetail(taskId, user, locale);
        if (task != null && task.getTaskType() == TaskType.AGENT_PUSH) {
            taskService.toggleUserReceivePreference(taskId, enabled, user);
        } else if (enabled) {
            taskService.activateUserSubscription(taskId, user);
        } else {
            taskService.deactivateUserSubscription(taskId, user);
        }
        return success(action, taskService.getTaskDetail(taskId, user, locale), taskId);
    }

    /**
     * Prefers the authority attached to the agent session, and falls back to McpUserContext when
     * there is no context, session or session user.
     */
    private UserAuthority resolveUserAuthority(SkillContext context) {
        AgentSession session = context == null || context.getAgentContext() == null ? null : context.getAgentContext().getSession();
        UserAuthority user = session == null ? null : session.getUserAuthority();
        return user == null ? McpUserContext.get() : user;
    }

    private String resolveAgentId(SkillContext context, Map<String, Object> args) {
        String argAgentId = stringArg(args, "agentId");
        if (StringUtils.isNotBlank(argAgentId)) {
            return argAgentId;
        }
        AgentSession session = context == null || context.getAgentContext() == null ? null : context.getAgentContext().getSession();
        if (session != null && StringUtils.isNotBlank(session.getAgentId())) {
            return session.getAgentId();
        }
        return McpUserContext.getAgentId();
    }

    /**
     * Returns null when no session is reachable; call then passes a null conversationId on.
     */
    private String resolveSessionId(SkillContext context) {
        AgentSession session = context == null || context.getAgentContext() == null ? null : context.getAgentContext().getSession();
        return session == null ? null : session.getSessionId();
    }

    private Locale resolveLocale(Map<String, Object> args) {
        String locale = stringArg(args, "locale");
        // Blank gives Locale.CHINA. Otherwise underscores become hyphens so the language tag
        // parses, for example "en_US" becomes "en-US" and yields English (US).
        return StringUtils.isBlank(locale) ? Locale.CHINA : Locale.forLanguageTag(locale.replace('_', '-'));
    }

    /**
     * Throws instead of returning null, so UPDATE, DELETE and the toggles never reach the service
     * without an id.
     */
    private String requiredTaskId(Map<String, Object> args) {
        String taskId = stringArg(args, "taskId");
        if (StringUtils.isBlank(taskId)) {
            throw new IllegalArgumentException("taskId is required");
        }
        return taskId;
    }

    private ToolResult success(String action, Object rawResult, String fallbackTaskId) {
        return success(action, rawResult, fallbackTaskId, false);
    }

    /**
     * The same map serves as the structured result and, written as JSON text, as the text content.
     * The response keeps insertion order: action, tasks, then the two preview flags when
     * previewMode is true.
     */
    private ToolResult success(String action, Object rawResult, String fallbackTaskId, boolean previewMode) {
        Map<String, Object> response = formatFrontendResponse(action, rawResult, fallbackTaskId);
        if (previewMode) {
            response.put("previewMode", true);
            response.put("effective", false);
        }
        return ToolResult.success(response, Collections.singletonList(ToolContent.text(ConversationMapper.write(response))));
    }

    /**
     * A blank message, for example from an exception without one, is replaced by the generic text.
     */
    private ToolResult failure(String message) {
        return ToolResult.failure(StringUtils.defaultIfBlank(message, "Scheduled push subscription tool failed"));
    }

    /**
     * Any non-null value is turned into text with String.valueOf without trimming, so the number 5
     * becomes "5".
     */
    private String stringArg(Map<String, Object> args, String key) {
        Object value = args == null ? null : args.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Numbers are truncated, so 2.7 gives 2. Null or blank gives null. Other text is parsed with
     * Integer.valueOf, so "15" gives 15 while "abc" throws and the call fails.
     */
    private Integer intArg(Map<String, Object> args, String key) {
        Object value = args == null ? null : args.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null || StringUtils.isBlank(String.valueOf(value))) {
            return null;
        }
        return Integer.valueOf(String.valueOf(value));
    }

    /**
     * Locale.ROOT keeps upper-casing independent of the default locale.
     */
    private String upper(String value) {
        return value == null ? null : value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the second value whenever the first is blank, even if the second is blank or null
     * too.
     */
    private String firstNonBlank(String first, String second) {
        return StringUtils.isNotBlank(first) ? first : second;
    }

    /**
     * Package-visible and static, so it relies only on its arguments. It pairs the past-tense
     * frontend action with the list of formatted tasks.
     */
    static Map<String, Object> formatFrontendResponse(String action, Object rawResult, String fallbackTaskId) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("action", frontendAction(action));
        response.put("tasks", formatTasks(rawResult, fallbackTaskId));
        return response;
    }

    /**
     * Maps command verbs to the labels the frontend shows, for example "DEACTIVATE" or "CLOSE" to
     * "CLOSED". QUERY stays as is, an unknown action is returned upper-cased, and null gives an
     * empty string.
     */
    private static String frontendAction(String action) {
        String normalized = action == null ? "" : action.trim().toUpperCase(Locale.ROOT);
        if ("CREATE".equals(normalized)) {
            return "CREATED";
        }
        if ("UPDATE".equals(normalized)) {
            return "UPDATED";
        }
        if ("DELETE".equals(normalized)) {
            return "DELETED";
        }
        if ("ACTIVATE".equals(normalized) || "OPEN".equals(normalized)) {
            return "OPENED";
        }
        if ("DEACTIVATE".equals(normalized) || "CLOSE".equals(normalized)) {
            return "CLOSED";
        }
        if ("QUERY".equals(normalized)) {
            return "QUERY";
        }
        return normalized;
    }

    /**
     * Accepts a single DTO or any Iterable of them, and silently skips non-DTO items. When nothing
     * was formatted, a non-blank fallback id yields a one-entry list such as [{id: "t1"}];
     * otherwise the list is empty.
     */
    private static List<Map<String, Object>> formatTasks(Object rawResult, String fallbackTaskId) {
        List<Map<String, Object>> tasks = new ArrayList<>();
        if (rawResult instanceof ScheduledPushTaskDTO) {
            tasks.add(formatTask((ScheduledPushTaskDTO) rawResult));
        } else if (rawResult instanceof Iterable) {
            for (Object item : (Iterable<?>) rawResult) {
                if (item instanceof ScheduledPushTaskDTO) {
                    tasks.add(formatTask((ScheduledPushTaskDTO) item));
                }
            }
        }
        if (tasks.isEmpty() && StringUtils.isNotBlank(fallbackTaskId)) {
            Map<String, Object> task = new LinkedHashMap<>();
            task.put("id", fallbackTaskId);
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * Flattens a DTO into the fields the frontend card reads. Enums are sent by name, and null
     * enums stay null instead of throwing.
     */
    private static Map<String, Object> formatTask(ScheduledPushTaskDTO dto) {
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("id", dto.getId());
        task.put("taskName", dto.getTaskName());
        task.put("frequency", dto.getPushFrequency() == null ? null : dto.getPushFrequency().name());
        task.put("cronExpression", dto.getCronExpression());
        task.put("taskPrompt", dto.getTaskPrompt());
        task.put("status", dto.getStatus() == null ? null : dto.getStatus().name());
        task.put("taskType", dto.getTaskType() == null ? null : dto.getTaskType().name());
        task.put("taskSource", dto.getTaskSource());
        task.put("receiveEnabled", dto.getReceiveEnabled());
        task.put("conversationId", dto.getConversationId());
        task.put("lastExecutionTime", dto.getLastExecutionTime());
        // Channels are reduced to names, so binding ids never reach the response.
        task.put("channels", formatChannels(dto.getChannels()));
        return task;
    }

    /**
     * Returns an empty list, never null. Null entries and entries without a type are skipped.
     * PLATFORM gives "PLATFORM". IM gives its trimmed channelType, such as "FEISHU", or "IM" when
     * that is blank.
     */
    private static List<String> formatChannels(List<PushChannel> channels) {
        List<String> result = new ArrayList<>();
        if (channels == null || channels.isEmpty()) {
            return result;
        }
        for (PushChannel channel : channels) {
            if (channel == null || channel.getType() == null) {
                continue;
            }
            if (channel.getType() == ChannelType.PLATFORM) {
                result.add(ChannelType.PLATFORM.name());
            } else if (channel.getType() == ChannelType.IM) {
                String channelType = StringUtils.trimToNull(channel.getChannelType());
                result.add(channelType == null ? ChannelType.IM.name() : channelType);
            }
        }
        return result;
    }

    /**
     * Only action is required by the schema. Rules such as needing taskId for updates or bindingId
     * for IM channels are enforced at run time by requiredTaskId and parseChannels.
     */
    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<>();
        // OPEN and CLOSE are listed as aliases of ACTIVATE and DEACTIVATE; call and frontendAction
        // treat each pair alike.
        properties.put("action", enumProp("string", Arrays.asList("CREATE", "QUERY", "UPDATE", "DELETE", "ACTIVATE", "DEACTIVATE", "OPEN", "CLOSE")));
        properties.put("taskId", stringProp("Task id for update/delete/activate/deactivate."));
        properties.put("agentId", stringProp("Agent id. Defaults to current MCP agent id."));
        properties.put("taskSource", enumProp("string", Arrays.asList("AGENT_PUSH", "USER_SUBSCRIPTION")));
        properties.put("taskName", stringProp("Subscription task name."));
        properties.put("taskPrompt", stringProp("Self-contained prompt to execute on schedule."));
        properties.put("pushFrequency", enumProp("string", Arrays.asList("DAILY", "WEEKLY", "MONTHLY", "INTERVAL", "ONCE")));
        properties.put("cronExpression", stringProp("Quartz cron expression, required except INTERVAL. For ONCE, use a 7-field Quartz cron expression with an explicit year, for example 0 30 18 28 5 ? 2026."));
        properties.put("intervalValue", integerProp("Interval value, required when pushFrequency is INTERVAL."));
        properties.put("intervalUnit", enumProp("string", Arrays.asList("MINUTE", "HOUR")));
        properties.put("status", enumProp("string", Arrays.asList("ACTIVE", "INACTIVE")));
        properties.put("channels", arrayProp(channelProp()));
        properties.put("conversationId", stringProp("Current conversation id, optional."));
        properties.put("locale", stringProp("Locale such as zh_CN or en_US."));
        schema.put("properties", properties);
        schema.put("required", Collections.singletonList("action"));
        return schema;
    }

    private Map<String, Object> stringProp(String description) {
        Map<String, Object> prop = new LinkedHashMap<>();
        prop.put("type", "string");
        prop.put("description", description);
        return prop;
    }

    private Map<String, Object> integerProp(String description) {
        Map<String, Object> prop = new LinkedHashMap<>();
        prop.put("type", "integer");
        prop.put("description", description);
        return prop;
    }

    private Map<String, Object> arrayProp(Map<String, Object> items) {
        Map<String, Object> prop = new LinkedHashMap<>();
        prop.put("type", "array");
        prop.put("items", items);
        return prop;
    }

    /**
     * Schema for one channel object. Only type is required here, while parseChannels further
     * requires bindingId and channelType when type is IM.
     */
    private Map<String, Object> channelProp() {
        Map<String, Object> prop = new LinkedHashMap<>();
        prop.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("type", enumProp("string", Arrays.asList("PLATFORM", "IM")));
        properties.put("channelType", enumProp("string", Arrays.asList("WECOM", "FEISHU", "DINGTALK", "TEAMS", "TELEGRAM")));
        properties.put("bindingId", stringProp("IM channel binding id, required when type is IM."));
        prop.put("properties", properties);
        prop.put("required", Collections.singletonList("type"));
        return prop;
    }

    /**
     * Returns null only when the argument is absent, which callers read as "leave channels unset".
     * An empty array gives an empty list. Any malformed entry throws with its index, such as
     * "channels[1]…", failing the whole call.
     */
    private List<PushChannel> parseChannels(Object value) {
        if (value == null) {
            return null;
        }
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("channels must be a JSON array of channel objects");
        }
        List<?> array = (List<?>) value;
        List<PushChannel> channels = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            Object item = array.get(i);
            if (!(item instanceof Map)) {
                throw new IllegalArgumentException("channels[" + i + "] must be a JSON object");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> obj = (Map<String, Object>) item;
            // A missing type reaches fromString as the text "null", and any lookup that yields
            // null is rejected with the message below.
            ChannelType type = ChannelType.fromString(String.valueOf(obj.get("type")));
            if (type == null) {
                throw new IllegalArgumentException("channels[" + i + "].type must be PLATFORM or IM");
            }
            PushChannel channel = new PushChannel();
            channel.setType(type);
            // Binding id and channel type are kept only for IM; for PLATFORM they are ignored even
            // when supplied.
            if (type == ChannelType.IM) {
                String bindingId = StringUtils.trimToNull(stringArg(obj, "bindingId"));
                if (StringUtils.isBlank(bindingId)) {
                    throw new IllegalArgumentException("channels[" + i + "].bindingId is required when type is IM");
                }
                // The channel type is trimmed but not checked against the schema's enum list, so
                // any non-blank value is stored.
                String channelType = StringUtils.trimToNull(stringArg(obj, "channelType"));
                if (StringUtils.isBlank(channelType)) {
                    throw new IllegalArgumentException("channels[" + i + "].channelType is required when type is IM");
                }
                channel.setBindingId(bindingId);
                channel.setChannelType(channelType);
            }
            channels.add(channel);
        }
        return channels;
    }

    /**
     * The type argument is always "string" at the call sites in this class, and values become the
     * allowed list under the "enum" key.
     */
    private Map<String, Object> enumProp(String type, List<String> values) {
        Map<String, Object> prop = new LinkedHashMap<>();
        prop.put("type", type);
        prop.put("enum", values);
        return prop;
    }
}
