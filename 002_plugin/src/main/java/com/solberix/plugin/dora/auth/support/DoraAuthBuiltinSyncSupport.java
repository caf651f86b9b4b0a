/*
 * Seeds the built-in Dora permissions, roles and role-permission links, then rebuilds the super
 * admin role's user bindings from the decision platform's admin list and schedules a job that
 * repeats that rebuild. sync() runs these three steps in order under the AUTH_SYNC_LOCK name
 * through LockUtil. The scheduled job takes the same lock name before calling
 * syncSuperAdminUser(). Permissions are written first so their ids exist when role links are made.
 * The roles must exist before the super admin lookup in syncSuperAdminUser() can find its role.
 */
package com.solberix.plugin.dora.auth.support;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.plugin.dora.auth.entity.DoraPermissionEntity;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalRoleBindingEntity;
import com.solberix.plugin.dora.auth.entity.DoraRoleEntity;
import com.solberix.plugin.dora.auth.entity.DoraRolePermissionEntity;
import com.solberix.plugin.dora.auth.enums.DoraBuiltInRole;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraPermissionType;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.enums.DoraRoleType;
import com.solberix.plugin.dora.auth.repository.DoraPermissionRepo;
import com.solberix.plugin.dora.auth.repository.DoraPrincipalRoleBindingRepo;
import com.solberix.plugin.dora.auth.repository.DoraRolePermissionRepo;
import com.solberix.plugin.dora.auth.repository.DoraRoleRepo;
import com.fr.cluster.core.ClusterNode;
import com.fr.decision.authority.data.User;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.authority.DecisionUserServiceProvider;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.ScheduleJobManager;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.scheduler.job.FineScheduleJobShell;
import com.fr.third.v2.org.quartz.CronScheduleBuilder;
import com.fr.third.v2.org.quartz.JobDataMap;
import com.fr.third.v2.org.quartz.JobExecutionContext;
import com.fr.third.v2.org.quartz.SchedulerException;
import com.fr.third.v2.org.quartz.Trigger;
import com.fr.third.v2.org.quartz.TriggerBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class DoraAuthBuiltinSyncSupport {

    /**
     * Job name, also used as the prefix of the trigger identity built in
     * registerSuperAdminSyncJob().
     */
    public static final String SUPER_ADMIN_SYNC_JOB_NAME = "DORA_AUTH_SUPER_ADMIN_SYNC_JOB";
    /**
     * Quartz cron: fires at second 0 of every minute.
     */
    public static final String SUPER_ADMIN_SYNC_CRON = "0 */1 * * * ?";
    private static final String SCHEDULE_GROUP_NAME = "conversation_schedule";
    /**
     * Lock name shared by sync() and DoraAuthSuperAdminSyncJob, so both contend for the same
     * LockUtil lock.
     */
    private static final String AUTH_SYNC_LOCK = "DORA_AUTH_SYNC_LOCK";

    private final DoraRoleRepo roleRepo;
    private final DoraPermissionRepo permissionRepo;
    private final DoraRolePermissionRepo rolePermissionRepo;
    private final DoraPrincipalRoleBindingRepo principalRoleBindingRepo;
    private final ScheduleJobManager scheduleJobManager;

    /**
     * Pulls the four repositories from ConversationContext and uses the ScheduleJobManager
     * singleton, so the context must be able to supply those beans when this runs.
     */
    public DoraAuthBuiltinSyncSupport() {
        this(
                ConversationContext.getBean(DoraRoleRepo.class),
                ConversationContext.getBean(DoraPermissionRepo.class),
                ConversationContext.getBean(DoraRolePermissionRepo.class),
                ConversationContext.getBean(DoraPrincipalRoleBindingRepo.class),
                ScheduleJobManager.getInstance()
        );
    }

    /**
     * Takes every collaborator as a parameter, so callers can supply their own repositories and
     * scheduler instead of the context lookups.
     */
    public DoraAuthBuiltinSyncSupport(DoraRoleRepo roleRepo,
                                      DoraPermissionRepo permissionRepo,
                                      DoraRolePermissionRepo rolePermissionRepo,
                                      DoraPrincipalRoleBindingRepo principalRoleBindingRepo,
                                      ScheduleJobManager scheduleJobManager) {
        this.roleRepo = roleRepo;
        this.permissionRepo = permissionRepo;
        this.rolePermissionRepo = rolePermissionRepo;
        this.principalRoleBindingRepo = principalRoleBindingRepo;
        this.scheduleJobManager = scheduleJobManager;
    }


    public void sync() {
        FineLoggerFactory.getLogger().info("sync dora auth ....");
        // The lock is taken before the try, so the finally block only runs unlock once lock() has
        // returned.
        LockUtil.lock(AUTH_SYNC_LOCK);
        FineLoggerFactory.getLogger().info("sync dora auth with in cluster locking ....");
        try {
            // The order matters: syncBuiltinPermission() creates the SUPER_ADMIN role that
            // syncSuperAdminUser() looks up, and the job is registered only after the first
            // rebuild.
            syncBuiltinPermission();
            syncSuperAdminUser();
            registerSuperAdminSyncJob();
        } finally {
            FineLoggerFactory.getLogger().info("sync dora auth done release cluster locking.");
            LockUtil.unlock(AUTH_SYNC_LOCK);
        }
        FineLoggerFactory.getLogger().info("sync dora auth done");
    }

    /**
     * Re-creates the job on each call instead of keeping a running one, so the cron and job class
     * always match the constants here.
     */
    public void registerSuperAdminSyncJob() {
        try {
            // An existing job under the same name and group is paused and removed first, so
            // repeated sync() calls leave one job rather than adding duplicates.
            if (scheduleJobManager.checkJobIsExist(SUPER_ADMIN_SYNC_JOB_NAME, SCHEDULE_GROUP_NAME)) {
                scheduleJobManager.pauseJob(SUPER_ADMIN_SYNC_JOB_NAME, SCHEDULE_GROUP_NAME);
                scheduleJobManager.removeJob(SUPER_ADMIN_SYNC_JOB_NAME, SCHEDULE_GROUP_NAME);
            }
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(SUPER_ADMIN_SYNC_JOB_NAME + "_TRIGGER")
                    .withSchedule(CronScheduleBuilder.cronSchedule(SUPER_ADMIN_SYNC_CRON))
                    .build();
            // The scheduler creates DoraAuthSuperAdminSyncJob from its class, which is why the job
            // is a static nested class and fetches this support bean itself; the JobDataMap is
            // empty because the job needs no parameters.
            FineScheduleJobShell scheduleJob = FineScheduleJobShell.newBuilder()
                    .name(SUPER_ADMIN_SYNC_JOB_NAME)
                    .cleanExist(true)
                    .clazz(DoraAuthSuperAdminSyncJob.class)
                    .group(SCHEDULE_GROUP_NAME)
                    .jobDataMap(new JobDataMap())
                    .trigger(trigger)
                    .build();
            scheduleJobManager.addJob(scheduleJob);
            FineLoggerFactory.getLogger().info("register dora auth super admin sync job, cron={}", SUPER_ADMIN_SYNC_CRON);
        } catch (SchedulerException e) {
            FineLoggerFactory.getLogger().error("register dora auth super admin sync job failed, jobName={}",
                    SUPER_ADMIN_SYNC_JOB_NAME, e);
        }
    }

    /**
     * Replaces every super admin binding with the current decision admin list. If the admin lookup
     * fails or the role is missing, it returns before the delete, so existing bindings stay as
     * they are. The scheduled job calls this while holding AUTH_SYNC_LOCK.
     */
    public void syncSuperAdminUser() {
        List<User> admins = null;
        try {
            DecisionUserServiceProvider<?, ?, ?> service = (DecisionUserServiceProvider<?, ?, ?>) DecisionServiceManager.getInstance()
                    .getService(DecisionUserServiceProvider.class);
            // Copying into a new ArrayList also turns a null admin list into a
            // NullPointerException, which the catch below treats like any other lookup failure.
            admins = new ArrayList<>(service.getAdminUserList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("sync dora auth super admin user failed.");
            return;
        }
        Optional<DoraRoleEntity> superAdminRole = roleRepo.findByCode(DoraBuiltInRole.SUPER_ADMIN.getRoleCode());
        if (!superAdminRole.isPresent()) {
            FineLoggerFactory.getLogger().error("sync dora auth super admin user failed, missing roleCode={}",
                    DoraBuiltInRole.SUPER_ADMIN.getRoleCode());
            return;
        }
        // Every binding of the role is removed, not only user bindings, before the current admins
        // are written back.
        principalRoleBindingRepo.deleteByRoleId(superAdminRole.get().getId());
        Set<String> syncedAdminIds = new HashSet<>();
        for (User admin : admins) {
            // Null users and users with a null or blank id get no binding.
            if (admin == null || admin.getId() == null || admin.getId().trim().isEmpty()) {
                continue;
            }
            // Set.add returns false for an id already seen, so each admin id gets one binding.
            // Example: admins [a, b, a, null] give bindings for a and b and a logged count of 2.
            if (!syncedAdminIds.add(admin.getId())) {
                continue;
            }
            DoraPrincipalRoleBindingEntity binding = new DoraPrincipalRoleBindingEntity();
            binding.setId(UUID.randomUUID().toString());
            binding.setPrincipalType(DoraPrincipalType.USER);
            binding.setPrincipalId(admin.getId());
            binding.setRoleId(superAdminRole.get().getId());
            binding.setEnabled(true);
            principalRoleBindingRepo.save(binding);
        }
        FineLoggerFactory.getLogger().info("sync dora auth super admin user done, count={}", syncedAdminIds.size());
    }

    /**
     * Quartz-style job fired by the cron trigger; it takes the shared lock name so its rebuild
     * does not overlap a run of sync().
     */
    public static class DoraAuthSuperAdminSyncJob extends FineScheduleJob {
        @Override
        public void run(JobExecutionContext context, ClusterNode clusterNode) {
            LockUtil.lock(AUTH_SYNC_LOCK);
            try {
                // The bean is looked up on each run because the scheduler, not this class, creates
                // the job instance.
                ConversationContext.getBean(DoraAuthBuiltinSyncSupport.class).syncSuperAdminUser();
            } finally {
                LockUtil.unlock(AUTH_SYNC_LOCK);
            }
        }
    }

    /**
     * Upserts every built-in permission and role, then resets the links of each role listed in
     * builtinRolePermissions(); the two maps carry the saved ids into the link step.
     */
    public void syncBuiltinPermission() {
        Map<DoraPermissionCode, DoraPermissionEntity> permissionMap = syncPermissions();
        Map<DoraBuiltInRole, DoraRoleEntity> roleMap = syncRoles();
        syncRolePermissions(roleMap, permissionMap);
        FineLoggerFactory.getLogger().info("sync dora auth default role permission done");
    }

    /**
     * Upserts one row per DoraPermissionCode value, found by its code. An existing row keeps its
     * id, but every other field is overwritten from the enum, so changes made to built-in rows in
     * storage are undone on each sync. Rows whose code is not in the enum are left alone.
     */
    private Map<DoraPermissionCode, DoraPermissionEntity> syncPermissions() {
        Map<DoraPermissionCode, DoraPermissionEntity> result = new EnumMap<>(DoraPermissionCode.class);
        for (DoraPermissionCode permissionCode : DoraPermissionCode.values()) {
            DoraPermissionEntity entity = permissionRepo.findByCode(permissionCode.getCode())
                    .orElseGet(DoraPermissionEntity::new);
            // Only a row that is new here has no id, so a fresh UUID is assigned just once per
            // permission code.
            if (entity.getId() == null) {
                entity.setId(UUID.randomUUID().toString());
            }
            entity.setPermissionCode(permissionCode.getCode());
            entity.setPermissionName(permissionCode.getPermissionName());
            entity.setResourceType(permissionCode.getResourceType());
            entity.setAction(permissionCode.getAction());
            entity.setDescription(permissionCode.getDescription());
            entity.setPermissionType(DoraPermissionType.BUILTIN);
            entity.setEnabled(true);
            permissionRepo.save(entity);
            result.put(permissionCode, entity);
        }
        return result;
    }

    /**
     * Same upsert as syncPermissions(), but for DoraBuiltInRole values, looked up by role code.
     */
    private Map<DoraBuiltInRole, DoraRoleEntity> syncRoles() {
        Map<DoraBuiltInRole, DoraRoleEntity> result = new EnumMap<>(DoraBuiltInRole.class);
        for (DoraBuiltInRole builtInRole : DoraBuiltInRole.values()) {
            DoraRoleEntity entity = roleRepo.findByCode(builtInRole.getRoleCode())
                    .orElseGet(DoraRoleEntity::new);
            if (entity.getId() == null) {
                entity.setId(UUID.randomUUID().toString());
            }
            entity.setRoleCode(builtInRole.getRoleCode());
            entity.setRoleName(builtInRole.getRoleName());
            entity.setDescription(builtInRole.getDescription());
            entity.setRoleType(DoraRoleType.BUILTIN);
            entity.setEnabled(true);
            // Saved through saveOrUpdateByCode rather than save, so the repository matches the row
            // by role code; the entity put in the map keeps the id set here for linking.
            roleRepo.saveOrUpdateByCode(entity);
            result.put(builtInRole, entity);
        }
        return result;
    }

    /**
     * For each role in the grant table, deletes that role's links and writes one link per granted
     * permission, so any link added by hand to a built-in role is removed. Roles absent from the
     * grant table keep their links.
     */
    private void syncRolePermissions(Map<DoraBuiltInRole, DoraRoleEntity> roleMap,
                                     Map<DoraPermissionCode, DoraPermissionEntity> permissionMap) {
        Map<DoraBuiltInRole, Set<DoraPermissionCode>> grants = builtinRolePermissions();
        for (Map.Entry<DoraBuiltInRole, Set<DoraPermissionCode>> entry : grants.entrySet()) {
            DoraRoleEntity roleEntity = roleMap.get(entry.getKey());
            // A missing role is logged and skipped before the delete, so its old links stay and
            // the remaining roles are still processed.
            if (roleEntity == null) {
                FineLoggerFactory.getLogger().error("missing builtin role during seed, roleCode={}",
                        entry.getKey().getRoleCode());
                continue;
            }
            rolePermissionRepo.deleteByRoleId(roleEntity.getId());
            for (DoraPermissionCode permissionCode : entry.getValue()) {
                DoraPermissionEntity permissionEntity = permissionMap.get(permissionCode);
                // A missing permission is logged and skipped; the role's other grants are still
                // written.
                if (permissionEntity == null) {
                    FineLoggerFactory.getLogger().error("missing builtin permission during seed, permissionCode={}",
                            permissionCode.getCode());
                    continue;
                }
                DoraRolePermissionEntity relation = new DoraRolePermissionEntity();
                relation.setId(UUID.randomUUID().toString());
                relation.setRoleId(roleEntity.getId());
                relation.setPermissionId(permissionEntity.getId());
                rolePermissionRepo.save(relation);
            }
        }
    }

    /**
     * Fixed grant table: SUPER_ADMIN receives every DoraPermissionCode, so a code added to the
     * enum is granted to it on the next sync. AGENT_USER receives only AGENT_USE_READ.
     * AGENT_DEVELOPER receives 22 codes: use-read plus create, read, edit and delete on agents,
     * skills, data, knowledge and models, and publish on agents.
     */
    private Map<DoraBuiltInRole, Set<DoraPermissionCode>> builtinRolePermissions() {
        Map<DoraBuiltInRole, Set<DoraPermissionCode>> grants = new EnumMap<>(DoraBuiltInRole.class);
        grants.put(DoraBuiltInRole.SUPER_ADMIN, new HashSet<>(Arrays.asList(DoraPermissionCode.values())));
        grants.put(DoraBuiltInRole.AGENT_USER, new HashSet<>(Collections.singletonList(DoraPermissionCode.AGENT_USE_READ)));
        grants.put(DoraBuiltInRole.AGENT_DEVELOPER, new HashSet<>(Arrays.asList(
                DoraPermissionCode.AGENT_USE_READ,

                DoraPermissionCode.AGENT_MANAGE_READ,
                DoraPermissionCode.AGENT_MANAGE_CREATE,
                DoraPermissionCode.AGENT_MANAGE_EDIT,
                DoraPermissionCode.AGENT_MANAGE_DELETE,
                DoraPermissionCode.AGENT_MANAGE_PUBLISH,

                DoraPermissionCode.SKILL_MANAGE_READ,
                DoraPermissionCode.SKILL_MANAGE_CREATE,
                DoraPermissionCode.SKILL_MANAGE_EDIT,
                DoraPermissionCode.SKILL_MANAGE_DELETE,

                DoraPermissionCode.DATA_MANAGE_READ,
                DoraPermissionCode.DATA_MANAGE_CREATE,
                DoraPermissionCode.DATA_MANAGE_EDIT,
                DoraPermissionCode.DATA_MANAGE_DELETE,

                DoraPermissionCode.KNOWLEDGE_MANAGE_READ,
                DoraPermissionCode.KNOWLEDGE_MANAGE_CREATE,
                DoraPermissionCode.KNOWLEDGE_MANAGE_EDIT,
                DoraPermissionCode.KNOWLEDGE_MANAGE_DELETE,

                DoraPermissionCode.MODEL_MANAGE_READ,
                DoraPermissionCode.MODEL_MANAGE_CREATE,
                DoraPermissionCode.MODEL_MANAGE_EDIT,
                DoraPermissionCode.MODEL_MANAGE_DELETE
        )));
        return grants;
    }
}
