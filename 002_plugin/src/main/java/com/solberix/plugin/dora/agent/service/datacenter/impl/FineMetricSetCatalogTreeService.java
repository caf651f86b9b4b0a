/*
 * Converts the metric-set catalog folder tree from the provider service into directory node beans.
 * getSelectableMetricSetTree fetches the root folder for the given user authority and converts it
 * recursively, adding each folder's subfolders and then its available metric sets as children. It
 * then walks the converted tree twice, counting folders and metric sets for one log line. Any
 * failure along the way is logged and rethrown as a RuntimeException.
 */
package com.solberix.plugin.dora.agent.service.datacenter.impl;

import com.fanruan.datacenter.provider.api.bean.resource.folder.DCSimpleFolderBean;
import com.fanruan.datacenter.provider.api.bean.resource.model.DCSimpleMetricSetResponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.data.fusion.api.burger.bean.directory.DirectoryNodeBean;
import com.solberix.data.fusion.api.burger.bean.directory.EmptyDirectoryNodeBean;
import com.solberix.data.fusion.api.burger.bean.directory.FolderDirectoryNodeBean;
import com.solberix.data.fusion.api.burger.bean.directory.model.FolderDirectoryBean;
import com.solberix.data.fusion.api.burger.bean.directory.model.MetricSetDirectoryBean;
import com.solberix.data.fusion.api.burger.bean.directory.type.FolderDirectoryType;
import com.solberix.data.fusion.api.burger.bean.directory.type.ModelDirectoryType;
import com.solberix.foundation.api.bean.publish.PublishStatus;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.MetricSetCondition;
import com.solberix.plugin.dora.agent.service.datacenter.MetricSetCatalogTreeService;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset.MetricSetProviderService;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取MetricSet指标体系目录树
 */
@AutoBind
@Conditional(MetricSetCondition.class)
public class FineMetricSetCatalogTreeService implements MetricSetCatalogTreeService {

    /**
     * Looked up from ConversationContext once in the constructor and reused for every call.
     */
    private final MetricSetProviderService metricSetProviderService;

    public FineMetricSetCatalogTreeService() {
        this.metricSetProviderService = ConversationContext.getBean(MetricSetProviderService.class);
    }

    @Override
    public DirectoryNodeBean getSelectableMetricSetTree(UserAuthority userAuthority) {
        // Exceptions from fetching, converting or counting all land in the catch, so callers get
        // either the whole tree or a RuntimeException carrying the cause.
        try {
            DCSimpleFolderBean rootFolder = this.metricSetProviderService.getCatalogTree(userAuthority);
            DirectoryNodeBean result = toDirectoryNode(rootFolder);
            FineLoggerFactory.getLogger().info("[MetricSetCatalogTree] loadedFolders={}, loadedMetricSets={}",
                    countFolders(result), countMetricSets(result));
            return result;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[MetricSetCatalogTree] Load catalog tree failed", e);
            throw new RuntimeException("Failed to load MetricSet catalog tree", e);
        }
    }

    private DirectoryNodeBean toDirectoryNode(DCSimpleFolderBean folder) {
        // A missing folder becomes an EmptyDirectoryNodeBean instead of null, and countFolders
        // counts it as zero.
        if (folder == null) {
            return new EmptyDirectoryNodeBean();
        }
        FolderDirectoryBean folderBean = new FolderDirectoryBean();
        folderBean.setId(folder.getId());
        folderBean.setName(folder.getName());
        folderBean.setpId(folder.getParentId());
        folderBean.setCreateTime(folder.getInitTime());
        folderBean.setUsable(folder.isUsable());
        folderBean.setNodeType(FolderDirectoryType.METRIC_SET_MANAGE_FOLDER);

        // Subfolders are added before metric sets, so each folder's children list its folders
        // first; a folder with neither still gets an empty, non-null list.
        List<DirectoryNodeBean> children = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(folder.getFolders())) {
            for (DCSimpleFolderBean childFolder : folder.getFolders()) {
                children.add(toDirectoryNode(childFolder));
            }
        }
        // getMetricSets can be null, and only its available models become nodes.
        if (folder.getMetricSets() != null && CollectionUtils.isNotEmpty(folder.getMetricSets().getAvailableModels())) {
            for (DCSimpleMetricSetResponseBean metricSet : folder.getMetricSets().getAvailableModels()) {
                children.add(toMetricSetNode(metricSet, folder.getId()));
            }
        }
        folderBean.setChildren(children);
        return folderBean;
    }

    private MetricSetDirectoryBean toMetricSetNode(DCSimpleMetricSetResponseBean metricSet, String parentId) {
        MetricSetDirectoryBean bean = new MetricSetDirectoryBean();
        bean.setId(metricSet.getId());
        bean.setName(metricSet.getName());
        // The metric set's own parent id wins; the enclosing folder's id is the fallback when it
        // is null.
        bean.setpId(metricSet.getParentId() == null ? parentId : metricSet.getParentId());
        bean.setCreateTime(metricSet.getInitTime());
        bean.setUsable(metricSet.isUsable());
        bean.setEngineType(metricSet.getEngineType());
        // Every metric set node built here is marked PUBLISH, whatever its source state.
        bean.setStatus(PublishStatus.PUBLISH);
        return bean;
    }

    /**
     * Counts folder-typed nodes recursively and stops at any node whose type is null or not a
     * folder. For example, a root holding two subfolders, one of which holds a metric set, gives
     * 3.
     */
    private int countFolders(DirectoryNodeBean node) {
        if (node == null || node.getNodeType() == null || !node.getNodeType().isFolder()) {
            return 0;
        }
        // An empty node passes the folder-type check but adds nothing itself.
        int count = node instanceof EmptyDirectoryNodeBean ? 0 : 1;
        if (node instanceof FolderDirectoryNodeBean) {
            for (DirectoryNodeBean child : ((FolderDirectoryNodeBean) node).getChildren()) {
                count += countFolders(child);
            }
        }
        return count;
    }

    private int countMetricSets(DirectoryNodeBean node) {
        if (node == null) {
            return 0;
        }
        // A METRIC_SET_MANAGE node counts as one and is not descended. Folder nodes sum their
        // children, and any other node counts zero.
        if (node.getNodeType() == ModelDirectoryType.METRIC_SET_MANAGE) {
            return 1;
        }
        int count = 0;
        if (node instanceof FolderDirectoryNodeBean) {
            for (DirectoryNodeBean child : ((FolderDirectoryNodeBean) node).getChildren()) {
                count += countMetricSets(child);
            }
        }
        return count;
    }
}
