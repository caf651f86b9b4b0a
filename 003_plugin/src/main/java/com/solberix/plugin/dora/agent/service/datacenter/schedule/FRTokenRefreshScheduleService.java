/*
 * Keeps stored FR access tokens alive: a cron job wakes every five minutes, pulls the bindings
 * that expire soon, swaps each token through the FR refresh endpoint and saves the re-encrypted
 * result. register() must run before anything happens; the scheduler then creates
 * FRTokenRefreshJob, which fetches this service bean and calls runOnce(). runOnce() drives
 * refreshOne() for each binding, and refreshOne() uses callRefresh() for the HTTP exchange, so an
 * exception at either level ends with the binding deleted. No per-run state is kept in fields.
 */
package com.solberix.plugin.dora.agent.service.datacenter.schedule;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.entity.fr.FRConnectionEntity;
import com.solberix.plugin.dora.agent.entity.fr.FRUserBindingEntity;
import com.solberix.plugin.dora.agent.repository.FRConnectionRepo;
import com.solberix.plugin.dora.agent.repository.FRUserBindingRepo;
import com.solberix.plugin.dora.agent.service.integration.impl.FineFRTokenCryptoService;
import com.fr.cluster.core.ClusterNode;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.ScheduleJobManager;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.scheduler.job.FineScheduleJobShell;
import com.fr.third.v2.org.quartz.CronScheduleBuilder;
import com.fr.third.v2.org.quartz.JobDataMap;
import com.fr.third.v2.org.quartz.JobExecutionContext;
import com.fr.third.v2.org.quartz.Trigger;
import com.fr.third.v2.org.quartz.TriggerBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

/**
 * Periodic FR access-token refresh job.
 *
 * <p>Runs on a cron trigger in its own job name and group.
 *
 * <p>Each tick:
 * <ol>
 *   <li>{@link FRUserBindingRepo#findExpiringSoon(long)} — bindings whose
 *       {@code expiresAt} is within {@link #REFRESH_AHEAD_MILLIS} of now</li>
 *   <li>For each, look up its {@code FRConnectionEntity}, decrypt the stored
 *       token and call FR's {@code /ai/api/auth/refresh} with the
 *       current token in the Authorization header</li>
 *   <li>On success, encrypt the new token + new expiry and upsert</li>
 *   <li>On failure, <b>delete the binding row</b></li>
 * </ol>
 */
@AutoBind
public class FRTokenRefreshScheduleService {

    public static final String JOB_NAME = "FR_TOKEN_REFRESH_JOB";
    public static final String GROUP_NAME = "FR_INTEGRATION_GROUP";
    /** Every 5 minutes, on the :00 / :05 / :10 / ... marks. */
    public static final String DEFAULT_CRON = "0 */5 * * * ?";
    /**
     * Refresh-ahead threshold. Bindings whose {@code expiresAt} falls within
     * this window from now are refreshed.
     */
    static final long REFRESH_AHEAD_MILLIS = 10L * 60L * 1000L;

    /**
     * Limits for one refresh call, so an unresponsive FR server makes that binding fail instead of
     * stalling the sequential loop in runOnce().
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    /**
     * Resolved once when the service is constructed, so these beans must already be obtainable
     * from ConversationContext then; every tick reuses them.
     */
    private final FRUserBindingRepo bindingRepo = ConversationContext.getBean(FRUserBindingRepo.class);
    private final FRConnectionRepo connRepo = ConversationContext.getBean(FRConnectionRepo.class);
    private final FineFRTokenCryptoService crypto = ConversationContext.getBean(FineFRTokenCryptoService.class);
    private final ScheduleJobManager scheduleManager = ScheduleJobManager.getInstance();

    /** Register the schedule, cleaning any existing job of the same name. */
    public void register() {
        try {
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(JOB_NAME + "_TRIGGER", GROUP_NAME)
                    .withSchedule(CronScheduleBuilder.cronSchedule(DEFAULT_CRON))
                    .build();
            // The job is registered by class, not by instance, so the scheduler builds
            // FRTokenRefreshJob itself, and that class looks this service up again on each run.
            // The JobDataMap is empty because the job reads no parameters.
            FineScheduleJobShell shell = FineScheduleJobShell.newBuilder()
                    .name(JOB_NAME)
                    .cleanExist(true)
                    .clazz(FRTokenRefreshJob.class)
                    .group(GROUP_NAME)
                    .jobDataMap(new JobDataMap())
                    .trigger(trigger)
                    .build();
            scheduleManager.addJob(shell);
            FineLoggerFactory.getLogger().info(
                    "[FRTokenRefresh] schedule registered cron={}", DEFAULT_CRON);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FRTokenRefresh] register schedule failed", e);
            // Rethrown unchecked so the caller sees the failure; the launcher catches it and logs
            // it again.
            throw new RuntimeException(e);
        }
    }

    /** Scheduler entry point — delegates to runOnce(). */
    public static class FRTokenRefreshJob extends FineScheduleJob {
        @Override
        public void run(JobExecutionContext jobExecutionContext, ClusterNode clusterNode) throws Exception {
            FRTokenRefreshScheduleService svc =
                    ConversationContext.getBean(FRTokenRefreshScheduleService.class);
            svc.runOnce();
        }
    }

    public void runOnce() {
        // Worked window: at 12:00 the deadline is 12:10, so a binding expiring at 12:07 is
        // refreshed now. With ticks every 5 minutes and a 10-minute window, each expiry falls
        // inside the window on some tick before it passes, provided the ticks run.
        long deadline = System.currentTimeMillis() + REFRESH_AHEAD_MILLIS;
        List<FRUserBindingEntity> expiring = bindingRepo.findExpiringSoon(deadline);
        FineLoggerFactory.getLogger().info(
                "[FRTokenRefresh] {} bindings to refresh (deadline={})", expiring.size(), deadline);

        int ok = 0;
        int failed = 0;
        for (FRUserBindingEntity binding : expiring) {
            try {
                refreshOne(binding);
                ok++;
            } catch (Exception e) {
                // Every failure path, whether a missing connection, an HTTP error, a non-OK code
                // or an empty token, removes the row, so later ticks no longer see that binding.
                FineLoggerFactory.getLogger().warn(
                        "[FRTokenRefresh] failed to refresh binding for user={} conn={}, marking invalid",
                        binding.getDoraUserId(), binding.getFrConnId(), e);
                // Cannot refresh → drop the binding.
                bindingRepo.deleteById(binding.getId());
                failed++;
            }
        }
        FineLoggerFactory.getLogger().info(
                "[FRTokenRefresh] done: ok={} failed={}", ok, failed);
    }

    /**
     * The old token is exchanged before anything is written, and the entity changes only after a
     * non-empty new token has come back, so a failed exchange leaves the stored row untouched
     * until runOnce() deletes it.
     */
    void refreshOne(FRUserBindingEntity binding) throws Exception {
        Optional<FRConnectionEntity> connOpt = connRepo.findById(binding.getFrConnId());
        if (!connOpt.isPresent()) {
            throw new IllegalStateException("connection gone: " + binding.getFrConnId());
        }
        FRConnectionEntity conn = connOpt.get();
        String oldToken = crypto.decrypt(binding.getEncryptedToken());
        RefreshResult result = callRefresh(conn.getBaseUrl(), oldToken);
        // callRefresh() returns null when the response has no data object, and the token may be
        // missing or empty inside it; all three count as a failed refresh.
        if (result == null || result.token == null || result.token.isEmpty()) {
            throw new IllegalStateException("refresh returned empty token");
        }
        binding.setEncryptedToken(crypto.encrypt(result.token));
        // A positive expiresAt from FR is stored as given; zero, which also stands for an absent
        // value, falls back to now plus 30 minutes. A refresh at 12:00 without expiresAt stores
        // 12:30, which the window picks up again from 12:20.
        binding.setExpiresAt(result.expiresAt > 0 ? result.expiresAt : System.currentTimeMillis() + 30 * 60_000L);
        bindingRepo.upsert(binding);
    }

    /**
     * POSTs to FR's refresh endpoint with the old token as bearer.
     * Returns parsed {@code {token, expiresAt}}, or null if the response has no data;
     * throws on HTTP errors and non-OK codes.
     */
    RefreshResult callRefresh(String baseUrl, String oldToken) throws Exception {
        // At most one slash is added between base and path: a base ending in /webroot becomes
        // /webroot/ai/api/auth/refresh, and one already ending in /webroot/ keeps its single
        // slash.
        String endpoint = baseUrl;
        if (!endpoint.endsWith("/")) endpoint = endpoint + "/";
        endpoint = endpoint + "ai/api/auth/refresh";
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Bearer " + oldToken);
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // Enabling output and closing the stream at once sends the POST with an empty body;
            // the token travels only in the Authorization header.
            conn.setDoOutput(true);
            conn.getOutputStream().close();

            int status = conn.getResponseCode();
            // For 4xx and 5xx statuses HttpURLConnection throws from getInputStream(), so the
            // error stream is read instead and its text goes into the exception.
            InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            if (status >= 400) {
                throw new RuntimeException("refresh HTTP " + status + ": " + sb);
            }
            com.alibaba.fastjson2.JSONObject resp = com.alibaba.fastjson2.JSONObject.parseObject(sb.toString());
            // HTTP success is not enough; the JSON body must also carry code "OK".
            if (!"OK".equals(resp.getString("code"))) {
                throw new RuntimeException("refresh non-OK code: " + resp.getString("code"));
            }
            com.alibaba.fastjson2.JSONObject data = resp.getJSONObject("data");
            if (data == null) return null;
            RefreshResult result = new RefreshResult();
            result.token = data.getString("token");
            Long expiresAt = data.getLong("expiresAt");
            result.expiresAt = expiresAt != null ? expiresAt : 0L;
            return result;
        } finally {
            conn.disconnect();
        }
    }

    static class RefreshResult {
        String token;
        long expiresAt;
    }
}
