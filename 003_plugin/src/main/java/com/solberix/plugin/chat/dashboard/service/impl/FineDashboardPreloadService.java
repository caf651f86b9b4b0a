/*
 * Manages the set of dashboard entries chosen for preloading. It lists them with names, parents,
 * types and semantic tags read from the platform's authority records. It replaces the stored set,
 * dropping the tag links of removed nodes, and counts their published reports and widgets. For the
 * current user it builds an entry tree: the user's own entries plus any folders from the first
 * admin's tree that lie between a preloaded node and the root. This lets a preloaded node be
 * placed under its folders even when the user's own tree lacks them.
 */
package com.solberix.plugin.chat.dashboard.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.chat.dashboard.bean.BIPublishInfoBean;
import com.solberix.plugin.chat.dashboard.bean.DashboardPreloadNodeBean;
import com.solberix.plugin.chat.dashboard.bi.helper.PublishInfoHelper;
import com.solberix.plugin.chat.dashboard.dto.preload.PreloadDashboardNodeDTO;
import com.solberix.plugin.chat.dashboard.repository.DashboardPreloadNodeRepo;
import com.solberix.plugin.chat.dashboard.service.DashboardPreloadService;
import com.solberix.plugin.conversation.bean.preload.SemanticTagBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.datatag.SemanticTagDTO;
import com.solberix.plugin.conversation.repository.ItemToTagRepo;
import com.solberix.plugin.conversation.repository.TagRepo;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.utils.CollectionUtils;
import com.fr.decision.authority.data.Authority;
import com.fr.decision.webservice.bean.entry.DirectoryBean;
import com.fr.decision.webservice.bean.entry.EntryBean;
import com.fr.decision.webservice.v10.user.UserService;
import com.fr.log.FineLoggerFactory;
import com.fr.platform.scaffold.configuration.PlatformScaffoldConfiguration;
import com.fr.platform.scaffold.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

@AutoBind
public class FineDashboardPreloadService implements DashboardPreloadService {
    /**
     * Parent id of top-level entries; reaching it ends the upward walk in findMissingDirectoryIds.
     */
    private static final String ROOT_PARENT_ID = "decision-directory-root";
    private final DashboardPreloadNodeRepo dashboardPreloadNodeRepo
            = ConversationContext.getBean(DashboardPreloadNodeRepo.class);
    private final TagRepo tagRepo = ConversationContext.getBean(TagRepo.class);
    private final ItemToTagRepo itemToTagRepo = ConversationContext.getBean(ItemToTagRepo.class);

    @Override
    public List<PreloadDashboardNodeDTO> getAllPreloadDashboardNodes() {
        //不考虑权限进行获取
        List<DashboardPreloadNodeBean> preloadNodes = dashboardPreloadNodeRepo.getAll();
        List<PreloadDashboardNodeDTO> preloadDashboardNodeDTOS = new ArrayList<>();
        for (DashboardPreloadNodeBean preloadNode : preloadNodes) {
            try {
                PreloadDashboardNodeDTO preloadDashboardNodeDTO = new PreloadDashboardNodeDTO();
                // The authority record supplies the display name, parent and expand type. A stored
                // node whose entry no longer exists returns null and is skipped, so the result can
                // be shorter than the stored list.
                Authority entry = PlatformScaffoldConfiguration
                        .getPlatformScaffoldDBProvider()
                        .getAuthorityContextProvider()
                        .getAuthorityController()
                        .getById(preloadNode.getId());
                if (entry == null) {
                    continue;
                }
                preloadDashboardNodeDTO.setId(preloadNode.getId());
                preloadDashboardNodeDTO.setCreator(preloadNode.getCreator());
                // expand type 3 marks a package entry
                if (entry.getExpandType() == 3) {
                    preloadDashboardNodeDTO.setType("PACKAGE");
                } else {
                    preloadDashboardNodeDTO.setType("DASHBOARD");
                }
                // Tags are read with one repository query per node, keyed by the entry id.
                List<SemanticTagBean> semanticTagBeans = tagRepo
                        .getDashboardSemanticTagsByEntryId(preloadNode.getId());
                List<SemanticTagDTO> semanticTagDTOS = semanticTagBeans
                        .stream()
                        .map(SemanticTagDTO::fromBean)
                        .collect(Collectors.toList());
                preloadDashboardNodeDTO.setTags(semanticTagDTOS);
                preloadDashboardNodeDTO.setName(entry.getDisplayName());
                preloadDashboardNodeDTO.setParentId(entry.getParentId());
                preloadDashboardNodeDTOS.add(preloadDashboardNodeDTO);
            } catch (Exception e) {
                // A failure on any single node aborts the whole listing instead of skipping that
                // node.
                throw new RuntimeException(e);
            }
        }
        return preloadDashboardNodeDTOS;
    }

    @Override
    public void replaceAllPreloadDashboardNode(List<PreloadDashboardNodeDTO> preloadDashboardNodeDTO) {
        // This snapshot is taken before anything is removed, because removeNodesAndTags reads tag
        // ids from it after the repository has already dropped those nodes.
        List<DashboardPreloadNodeBean> preloadNodeRepoAll = dashboardPreloadNodeRepo.getAll();
        //找到目前preload资源中还在的节点id
        Set<String> preloadNodeIds = preloadDashboardNodeDTO.stream()
                .map(PreloadDashboardNodeDTO::getId)
                .collect(Collectors.toSet());

        //找到目前已存在的preload节点
        Set<String> existNodeIds = preloadNodeRepoAll.stream()
                .map(DashboardPreloadNodeBean::getId)
                .collect(Collectors.toSet());

        //找到新的preload节点与已存在的preload节点的差集，这是需要被移除的元素
        Set<String> toRemoveNodeIds = existNodeIds.stream()
                .filter(id -> !preloadNodeIds.contains(id))
                .collect(Collectors.toSet());
        //移除步骤
        removeNodesAndTags(toRemoveNodeIds, preloadNodeRepoAll);

        // Every incoming node is passed to saveIfAbsent, including ones already stored. For
        // example, with stored {A,B} and incoming {B,C}, A and its tag links are removed, then B
        // and C are passed to saveIfAbsent.
        dashboardPreloadNodeRepo.saveIfAbsent(preloadDashboardNodeDTO
                .stream()
                .map(PreloadDashboardNodeDTO::toBean)
                .collect(Collectors.toList())
        );
    }

    @Override
    public int getPreloadResourceCount(List<String> entryIds) {
        try {
            // Duplicate ids collapse in the HashSet, so each entry is counted once. The count is
            // reports plus widgets per entry found, e.g. entries with 3+2 and 1+0 give 6. Entries
            // missing from the returned map add nothing.
            Map<String, BIPublishInfoBean> publishSubjectInfos = PublishInfoHelper.getPublishSubjectInfos(new HashSet<>(entryIds));
            return publishSubjectInfos
                    .values()
                    .stream()
                    .mapToInt(info -> info.getPublishReportIds().size() + info.getPublishWidgetIds().size())
                    .sum();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<EntryBean> getPreloadEntryTree(HttpServletRequest request) {
        try {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            List<String> adminIdList = UserService.getInstance().getAdminUserIdList();

            if (CollectionUtils.isNotEmpty(adminIdList)) {
                // The first id in the admin list is used as the reference tree. Only DirectoryBean
                // items are kept, so the walk below can only add folders.
                String adminId = adminIdList.get(0);
                List<DirectoryBean> adminEntryTree = PlatformScaffoldConfiguration
                        .getControllerFactoryProvider()
                        .getEntryController(adminId)
                        .getEntryTree(adminId, NetworkUtil.getDevice(request))
                        .stream()
                        .filter(e -> e instanceof DirectoryBean)
                        .map(e -> (DirectoryBean) e)
                        .collect(Collectors.toList());

                // This is the list that addMissingDirectoriesToTree extends in place and returns.
                List<EntryBean> currentUserEntryTree = PlatformScaffoldConfiguration
                        .getControllerFactoryProvider()
                        .getEntryController(userAuthority.getUserId())
                        .getEntryTree(userAuthority.getUserId(), NetworkUtil.getDevice(request));

                // Lists every preloaded node regardless of the user's permissions; only their ids
                // and parent ids matter for the walk.
                List<PreloadDashboardNodeDTO> preloadDashboardNodeDTOS = ConversationContext.getBean(DashboardPreloadService.class)
                        .getAllPreloadDashboardNodes();
                List<EntryBean> missingDirectories = findMissingDirectories(preloadDashboardNodeDTOS, adminEntryTree)
                        .stream()
                        .distinct()
                        .collect(Collectors.toList());
                return addMissingDirectoriesToTree(currentUserEntryTree, missingDirectories);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineDashboardPreloadService]get preload entry tree error", e);
            // Errors are logged and then rethrown, so the empty list below is returned only when
            // there are no admin users.
            throw new RuntimeException(e);
        }
        return Collections.emptyList();
    }

    /**
     * Indexes the admin folders by id, keeping the first entry on a duplicate id. Each collected
     * missing id is then mapped back to its folder entry.
     */
    public static List<EntryBean> findMissingDirectories(List<PreloadDashboardNodeDTO> preloadDashboardNodeDTOS, List<DirectoryBean> adminEntryTree) {
        Map<String, EntryBean> entryMap = adminEntryTree.stream()
                .collect(Collectors.toMap(EntryBean::getId, e -> e, (a, b) -> a));
        Set<String> missingDirectoryIds = findMissingDirectoryIds(preloadDashboardNodeDTOS, entryMap);
        return missingDirectoryIds.stream()
                .map(entryMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * For each preloaded node, starts at its parent and climbs pId links through the admin
     * folders, collecting each one. The climb stops at the root, at a node that is itself
     * preloaded, or at an id not among the admin folders. Example: node D has parent F2, F2's pId
     * is F1 and F1's pId is the root; this collects F2 and F1. If F1 were preloaded, only F2 would
     * be collected.
     */
    private static Set<String> findMissingDirectoryIds(List<PreloadDashboardNodeDTO> preloadDashboardNodeDTOS, Map<String, EntryBean> entryMap) {
        Set<String> missingDirectoryIds = new HashSet<>();
        Map<String, PreloadDashboardNodeDTO> preloadMap = preloadDashboardNodeDTOS.stream()
                .collect(Collectors.toMap(PreloadDashboardNodeDTO::getId, dto -> dto, (a, b) -> a));

        for (PreloadDashboardNodeDTO dto : preloadDashboardNodeDTOS) {
            String parentId = dto.getParentId();
            while (needSearchParent(parentId, preloadMap, entryMap)) {
                missingDirectoryIds.add(parentId);
                // get cannot return null here, because needSearchParent has just checked that
                // entryMap contains parentId.
                parentId = entryMap.get(parentId).getpId();
            }
        }
        return missingDirectoryIds;
    }

    private static boolean needSearchParent(String parentId, Map<String, PreloadDashboardNodeDTO> preloadMap, Map<String, EntryBean> entryMap) {
        if (isSearchTerminated(parentId, preloadMap)) {
            return false;
        }
        return entryMap.containsKey(parentId);
    }

    private static boolean isSearchTerminated(String parentId, Map<String, PreloadDashboardNodeDTO> preloadMap) {
        return ROOT_PARENT_ID.equals(parentId) || preloadMap.containsKey(parentId);
    }

    /**
     * The current ids are collected once, before the loop. Folders the user already has are not
     * added again, and new ones are appended to the end of the list that was passed in.
     */
    private static List<EntryBean> addMissingDirectoriesToTree(List<EntryBean> currentUserEntryTree, List<EntryBean> missingDirectories) {
        Set<String> currentIds = currentUserEntryTree.stream()
                .map(EntryBean::getId)
                .collect(Collectors.toSet());
        for (EntryBean missingDir : missingDirectories) {
            if (!currentIds.contains(missingDir.getId())) {
                currentUserEntryTree.add(missingDir);
            }
        }
        return currentUserEntryTree;
    }

    /**
     * 将传入的节点 ID 集合从预加载节点仓库中移除，同时根据节点信息删除关联的标签。
     *
     * @param toRemoveNodeIds           要移除的节点 ID 集合
     * @param preloadNodeRepoAll 所有预加载仪表盘节点的列表
     */
    private void removeNodesAndTags(Set<String> toRemoveNodeIds, List<DashboardPreloadNodeBean> preloadNodeRepoAll) {
        // Nodes are removed from the repository first. Their tag links are then removed one
        // (nodeId, tagId) pair at a time, using tag ids from the snapshot.
        dashboardPreloadNodeRepo.remove(toRemoveNodeIds);
        for (String toRemoveNodeId : toRemoveNodeIds) {
            // Linear search of the snapshot for each removed id.
            Optional<DashboardPreloadNodeBean> dashboardPreloadNodeBeanOptional = preloadNodeRepoAll.stream()
                    .filter(node -> node.getId().equals(toRemoveNodeId))
                    .findFirst();
            if (dashboardPreloadNodeBeanOptional.isPresent()) {
                DashboardPreloadNodeBean dashboardPreloadNodeBean = dashboardPreloadNodeBeanOptional.get();
                for (String tagId : dashboardPreloadNodeBean.getTagIds()) {
                    itemToTagRepo.remove(toRemoveNodeId, tagId);
                }
            }
        }
    }
}
