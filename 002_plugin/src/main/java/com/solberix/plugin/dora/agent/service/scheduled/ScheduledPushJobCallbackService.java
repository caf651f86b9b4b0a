/*
 * Handles the completion callback for an asynchronous scheduled-push bridge job. It finds the
 * execution batch by bridge job id, or by execution id as a fallback, and checks the caller's
 * token against the SHA-256 hash stored on that batch. It then passes the outcome to
 * ScheduledPushBridgeResultHandler. Only a batch still in RUNNING is acted on; otherwise the
 * callback is logged and dropped. FAILURE, or a successful status with no result, records a
 * failure. SUCCESS or SKIPPED with a result loads the task and hands the result on.
 */
package com.solberix.plugin.dora.agent.service.scheduled;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionBatchBean;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.bean.enums.ScheduledPushExecutionStatus;
import com.solberix.plugin.dora.agent.repository.ScheduledPushTaskRepo;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushJobCallbackPayload;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@AutoBind
public class ScheduledPushJobCallbackService {

    /**
     * Header name for the plain callback token; this class only declares it and receives the token
     * value as a method argument.
     */
    public static final String CALLBACK_TOKEN_HEADER = "X-Dora-Scheduled-Push-Callback-Token";

    private final ScheduledPushExecutionRecordService executionRecordService =
            ConversationContext.getBean(ScheduledPushExecutionRecordService.class);
    private final ScheduledPushTaskRepo taskRepo =
            ConversationContext.getBean(ScheduledPushTaskRepo.class);
    private final ScheduledPushBridgeResultHandler resultHandler =
            ConversationContext.getBean(ScheduledPushBridgeResultHandler.class);

    /**
     * Throws instead of returning on a missing jobId, an unknown batch, a bad token, a
     * non-terminal status or a missing task, and in each of those cases the batch is left as it
     * was.
     */
    public void handleCallback(AgentCoreBridgeScheduledPushJobCallbackPayload payload, String callbackToken) {
        if (payload == null || StringUtils.isBlank(payload.getJobId())) {
            throw new IllegalArgumentException("Scheduled push callback jobId is required");
        }
        ScheduledPushExecutionBatchBean batch = resolveBatch(payload);
        // The token is checked before the status, so a callback for an already finished batch
        // still fails with SecurityException when its token is wrong.
        validateToken(batch, callbackToken);
        if (batch.getStatus() != ScheduledPushExecutionStatus.RUNNING) {
            FineLoggerFactory.getLogger().info(
                    "Ignore duplicate scheduled push callback, batchId={}, jobId={}, status={}",
                    batch.getId(), payload.getJobId(), batch.getStatus());
            return;
        }
        // The comparison is case-sensitive, and a null status is not treated as failure; it falls
        // through to the terminal check and is rejected there.
        if ("FAILURE".equals(payload.getStatus())) {
            resultHandler.handleFailure(batch.getId(), resolveErrorMessage(payload));
            FineLoggerFactory.getLogger().info(
                    "Scheduled push callback marked job failed, batchId={}, jobId={}, status={}",
                    batch.getId(), payload.getJobId(), payload.getStatus());
            return;
        }
        // An unrecognised status throws without touching the batch, so it stays RUNNING until a
        // later callback or the compensation scan aborts it.
        if (!isSuccessfulTerminalStatus(payload.getStatus())) {
            throw new IllegalArgumentException("Scheduled push callback status is not terminal: " + payload.getStatus());
        }
        // A successful status with no result body is still recorded as a failure, so the batch
        // does not remain RUNNING.
        if (payload.getResult() == null) {
            resultHandler.handleFailure(batch.getId(), "Scheduled push bridge async job returned empty result");
            FineLoggerFactory.getLogger().error(
                    "Scheduled push callback returned empty result, batchId={}, jobId={}, status={}",
                    batch.getId(), payload.getJobId(), payload.getStatus());
            return;
        }
        // A missing task throws IllegalStateException and leaves the batch RUNNING.
        ScheduledPushTaskBean task = taskRepo.findById(batch.getTaskId());
        if (task == null) {
            throw new IllegalStateException("Scheduled push task not found: " + batch.getTaskId());
        }
        resultHandler.handleResult(task, batch.getId(), payload.getResult());
        FineLoggerFactory.getLogger().info(
                "Scheduled push callback accepted, batchId={}, jobId={}, status={}",
                batch.getId(), payload.getJobId(), payload.getStatus());
    }

    /**
     * The jobId lookup runs first; the executionId lookup is tried only when that finds nothing
     * and executionId is not blank.
     */
    private ScheduledPushExecutionBatchBean resolveBatch(AgentCoreBridgeScheduledPushJobCallbackPayload payload) {
        ScheduledPushExecutionBatchBean batch = executionRecordService.findBatchByBridgeJobId(payload.getJobId());
        if (batch == null && StringUtils.isNotBlank(payload.getExecutionId())) {
            batch = executionRecordService.findBatchByBridgeExecutionId(payload.getExecutionId());
        }
        if (batch == null) {
            throw new IllegalArgumentException(
                    "Scheduled push execution batch not found for bridge job: " + payload.getJobId());
        }
        return batch;
    }

    private void validateToken(ScheduledPushExecutionBatchBean batch, String callbackToken) {
        // A batch with no stored hash rejects every token, including a blank one.
        if (batch == null || StringUtils.isBlank(batch.getCallbackTokenHash())) {
            throw new SecurityException("Scheduled push callback token is not configured");
        }
        // Only hex digests are compared, so the plain token is never stored or compared directly.
        if (StringUtils.isBlank(callbackToken)
                || !StringUtils.equals(batch.getCallbackTokenHash(), hashCallbackToken(callbackToken))) {
            throw new SecurityException("Scheduled push callback token is invalid");
        }
    }

    /**
     * A blank error message from the bridge is replaced by a fixed text, so the failure record
     * always has a reason.
     */
    private String resolveErrorMessage(AgentCoreBridgeScheduledPushJobCallbackPayload payload) {
        if (StringUtils.isNotBlank(payload.getErrorMessage())) {
            return payload.getErrorMessage();
        }
        return "Scheduled push bridge async job failed";
    }

    /**
     * SKIPPED counts as a successful end and goes through the same result path as SUCCESS.
     */
    private boolean isSuccessfulTerminalStatus(String status) {
        return "SUCCESS".equals(status) || "SKIPPED".equals(status);
    }

    /**
     * Produces 64 lowercase hex characters, two per digest byte; the byte 10 becomes "0a" and the
     * byte -1 becomes "ff", because %02x formats a Byte as its unsigned value.
     */
    private String hashCallbackToken(String callbackToken) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(callbackToken.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte item : bytes) {
                builder.append(String.format("%02x", item));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Hash scheduled push callback token failed", e);
        }
    }
}
