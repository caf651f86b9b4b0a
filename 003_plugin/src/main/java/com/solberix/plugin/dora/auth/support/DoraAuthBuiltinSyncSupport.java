/*
 * Seeds the built-in permissions, roles and role-permission links into their repositories,
 * rebuilds the super admin role's user bindings from the platform's admin user list, and schedules
 * a job that repeats that admin rebuild every minute. sync runs these steps in order: permissions
 * and roles first, because the link step needs the ids both return, and roles before the admin
 * rebuild, because that step gives up when the super admin role row cannot be found. The scheduled
 * job does not reuse the instance that registered it; each run fetches this class's bean from
 * ConversationContext and calls syncSuperAdminUser on it.
 */
package com.solberix.plugin.dora.auth.support;

import com.solberix.plugin.conversation.context.ConversationContext;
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
     * Together with SCHEDULE_GROUP_NAME this is the key used to find, pause and remove a previous
     * job before a new one is added; the trigger name is this value plus "_TRIGGER".
     */
    public static final String SUPER_ADMIN_SYNC_JOB_NAME = "DORA_AUTH_SUPER_ADMIN_SYNC_JOB";
    /**
     * Quartz cron with a leading seconds field: it fires at second 0 of every minute, so the admin
     * bindings are rebuilt about once a minute.
     */
    public static final String SUPER_ADMIN_SYNC_CRON = "0 */1 * * * ?";
    private static final String SCHEDULE_GROUP_NAME = "conversation_schedule";

    private final DoraRoleRepo roleRepo;
    private final DoraPermissionRepo permissionRepo;
    private final DoraRolePermissionRepo rolePermissionRepo;
    private final DoraPrincipalRoleBindingRepo principalRoleBindingRepo;
    private final ScheduleJobManager scheduleJobManager;

    /**
     * Takes the four repositories from ConversationContext and the scheduler from its singleton;
     * the other constructor lets a caller pass each of them directly.
     */
    public DoraAuthBuiltinSyncSupport() {
        this(ConversationContext.getBean(DoraRoleRepo.class),
                ConversationContext.getBean(DoraPermissionRepo.class),
                ConversationContext.getBean(DoraRolePermissionRepo.class),
                ConversationContext.getBean(DoraPrincipalRoleBindingRepo.class),
                ScheduleJobManager.getInstance());
    }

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

    /**
     * Startup entry point; registering the job last means the first scheduled run comes after an
     * admin rebuild that has already run once.
     */
    public void sync() {
        FineLoggerFactory.getLogger().info("sync dora auth ....");
        syncBuiltinPermission();
        syncSuperAdminUser();
        registerSuperAdminSyncJob();
        FineLoggerFactory.getLogger().info("sync dora auth done");
    }

    /**
     * Replaces any job under the same name and group, so calling this again, as each sync does,
     * leaves one registered job. Only SchedulerException is caught: it is logged and sync carries
     * on, while other exceptions reach the caller.
     */
    public void registerSuperAdminSyncJob() {
        try {
            if (scheduleJobManager.checkJobIsExist(SUPER_ADMIN_SYNC_JOB_NAME, SCHEDULE_GROUP_NAME)) {
                scheduleJobManager.pauseJob(SUPER_ADMIN_SYNC_JOB_NAME, SCHEDULE_GROUP_NAME);
                scheduleJobManager.removeJob(SUPER_ADMIN_SYNC_JOB_NAME, SCHEDULE_GROUP_NAME);
            }
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(SUPER_ADMIN_SYNC_JOB_NAME + "_TRIGGER")
                    .withSchedule(CronScheduleBuilder.cronSchedule(SUPER_ADMIN_SYNC_CRON))
                    .build();
            // The job data map is empty because DoraAuthSuperAdminSyncJob reads nothing from it
            // and looks up its bean itself.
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
            FineLoggerFactory.getLogger().error("register dora auth super admin sync job failed, jobName={}", SUPER_ADMIN_SYNC_JOB_NAME, e);
        }
    }

    /**
     * Rebuilds the super admin bindings as one enabled USER binding per distinct non-blank admin
     * id. If the admin list cannot be read, the exception is logged at info level and existing
     * bindings are left as they are; if the role is missing, an error is logged and it also
     * returns without changes.
     */
    public void syncSuperAdminUser() {
        List<User> admins;
        try {
            DecisionUserServiceProvider<?, ?, ?> service = (DecisionUserServiceProvider<?, ?, ?>) DecisionServiceManager.getInstance().getService(DecisionUserServiceProvider.class);
            // Copied into a new list so the loop below works on its own snapshot of the admins.
            admins = new ArrayList<User>(service.getAdminUserList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("sync dora auth super admin user failed.");
            return;
        }
        Optional<DoraRoleEntity> superAdminRole = roleRepo.findByCode(DoraBuiltInRole.SUPER_ADMIN.getRoleCode());
        if (!superAdminRole.isPresent()) {
            FineLoggerFactory.getLogger().error("sync dora auth super admin user failed, missing roleCode={}", DoraBuiltInRole.SUPER_ADMIN.getRoleCode());
            return;
        }
        //每次运行定时任务时，都会更新。如果从非常规渠道修改了admin所对应的超管角色，那么这个修改是没有意义的。
        principalRoleBindingRepo.deleteByRoleId(superAdminRole.get().getId());
        // Tracks ids already bound in this run, since add returns false for a repeat. Example:
        // admins a, a, null and "  " produce a single binding for a, and the log reports count=1.
        Set<String> syncedAdminIds = new HashSet<String>();
        for (User admin : admins) {
            // Null users and null or blank ids are skipped; a non-blank id is stored as given,
            // without trimming.
            if (admin == null || admin.getId() == null || admin.getId().trim().isEmpty()) {
                continue;
            }
            if (!syncedAdminIds.add(admin.getId())) {
                continue;
            }
            DoraPrincipalRoleBindingEntity binding = new DoraPrincipalRoleBindingEntity();
            // Every run inserts fresh rows with new random ids, so binding ids are not stable
            // across runs.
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
     * Scheduler entry point, registered by class in registerSuperAdminSyncJob; each run takes the
     * bean from ConversationContext instead of holding a reference, so it uses whatever instance
     * the context supplies at that moment.
     */
    public static class DoraAuthSuperAdminSyncJob extends FineScheduleJob {
        @Override
        public void run(JobExecutionContext context, ClusterNode clusterNode) {
            ConversationContext.getBean(DoraAuthBuiltinSyncSupport.class).syncSuperAdminUser();
        }
    }

    /**
     * Permissions and roles are upserted first because syncRolePermissions needs the entities both
     * return, each carrying its id.
     */
    public void syncBuiltinPermission() {
        Map<DoraPermissionCode, DoraPermissionEntity> permissionMap = syncPermissions();
        Map<DoraBuiltInRole, DoraRoleEntity> roleMap = syncRoles();
        syncRolePermissions(roleMap, permissionMap);
        FineLoggerFactory.getLogger().info("sync dora auth default role permission done");
    }

    /**
     * Upserts one row per DoraPermissionCode constant, looked up by code. Every descriptive field
     * is overwritten from the enum, the type is forced to BUILTIN and enabled to true, so edits
     * made to these rows elsewhere are reset on each sync. The returned map has an entry for every
     * constant.
     */
    private Map<DoraPermissionCode, DoraPermissionEntity> syncPermissions() {
        Map<DoraPermissionCode, DoraPermissionEntity> result = new EnumMap<DoraPermissionCode, DoraPermissionEntity>(DoraPermissionCode.class);
        for (DoraPermissionCode permissionCode : DoraPermissionCode.values()) {
            DoraPermissionEntity entity = permissionRepo.findByCode(permissionCode.getCode()).orElseGet(DoraPermissionEntity::new);
            // A row found by code keeps its stored id, so links that refer to it stay valid; only
            // a row with no id gets a new random one.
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
     * Same upsert as syncPermissions, applied to each DoraBuiltInRole constant, but saved through
     * saveOrUpdateByCode instead of save.
     */
    private Map<DoraBuiltInRole, DoraRoleEntity> syncRoles() {
        Map<DoraBuiltInRole, DoraRoleEntity> result = new EnumMap<DoraBuiltInRole, DoraRoleEntity>(DoraBuiltInRole.class);
        for (DoraBuiltInRole builtInRole : DoraBuiltInRole.values()) {
            DoraRoleEntity entity = roleRepo.findByCode(builtInRole.getRoleCode()).orElseGet(DoraRoleEntity::new);
            if (entity.getId() == null) {
                entity.setId(UUID.randomUUID().toString());
            }
            entity.setRoleCode(builtInRole.getRoleCode());
            entity.setRoleName(builtInRole.getRoleName());
            entity.setDescription(builtInRole.getDescription());
            entity.setRoleType(DoraRoleType.BUILTIN);
            entity.setEnabled(true);
            roleRepo.saveOrUpdateByCode(entity);
            result.put(builtInRole, entity);
        }
        return result;
    }

    /**
     * For each role in the grants table, deletes all of its permission links and inserts one link
     * per granted permission. Roles without a grants entry keep their existing links, and a role
     * or permission missing from the maps is logged and skipped instead of failing the whole sync.
     */
    private void syncRolePermissions(Map<DoraBuiltInRole, DoraRoleEntity> roleMap,
                                     Map<DoraPermissionCode, DoraPermissionEntity> permissionMap) {
        Map<DoraBuiltInRole, Set<DoraPermissionCode>> grants = builtinRolePermissions();
        for (Map.Entry<DoraBuiltInRole, Set<DoraPermissionCode>> entry : grants.entrySet()) {
            DoraRoleEntity roleEntity = roleMap.get(entry.getKey());
            if (roleEntity == null) {
                FineLoggerFactory.getLogger().error("missing builtin role during seed, roleCode={}", entry.getKey().getRoleCode());
                continue;
            }
            //将角色下所会权限清空，初始化所有权限，避免更新服务器之后权限变更没有更新上
            rolePermissionRepo.deleteByRoleId(roleEntity.getId());
            for (DoraPermissionCode permissionCode : entry.getValue()) {
                DoraPermissionEntity permissionEntity = permissionMap.get(permissionCode);
                if (permissionEntity == null) {
                    FineLoggerFactory.getLogger().error("missing builtin permission during seed, permissionCode={}", permissionCode.getCode());
                    continue;
                }
                DoraRolePermissionEntity relation = new DoraRolePermissionEntity();
                // Links are recreated with new random ids on each sync, like the admin bindings.
                relation.setId(UUID.randomUUID().toString());
                relation.setRoleId(roleEntity.getId());
                relation.setPermissionId(permissionEntity.getId());
                rolePermissionRepo.save(relation);
            }
        }
    }

    /**
     * Static grants table. SUPER_ADMIN receives every DoraPermissionCode constant, so a constant
     * added to the enum reaches it on the next sync with no change here; AGENT_USER gets only
     * AGENT_USE_READ; AGENT_DEVELOPER gets 22 codes: AGENT_USE_READ plus 21 manage codes across
     * agents, skills, data, knowledge and models.
     */
    private Map<DoraBuiltInRole, Set<DoraPermissionCode>> builtinRolePermissions() {
        Map<DoraBuiltInRole, Set<DoraPermissionCode>> grants = new EnumMap<DoraBuiltInRole, Set<DoraPermissionCode>>(DoraBuiltInRole.class);
        grants.put(DoraBuiltInRole.SUPER_ADMIN, new HashSet<DoraPermissionCode>(Arrays.asList(DoraPermissionCode.values())));
        grants.put(DoraBuiltInRole.AGENT_USER, new HashSet<DoraPermissionCode>(Collections.singletonList(DoraPermissionCode.AGENT_USE_READ)));
        grants.put(DoraBuiltInRole.AGENT_DEVELOPER, new HashSet<DoraPermissionCode>(Arrays.asList(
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
