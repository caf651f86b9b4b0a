/*
 * Converts a directory bean tree into a DTO tree by recursion. fromBean copies the node's own
 * fields, then calls itself on each child of a FolderDirectoryNodeBean and skips null results.
 * children is never null: leaves and non-folder beans get an empty list.
 */
package com.solberix.plugin.dora.controller.dto.datacenter;

import com.solberix.data.fusion.api.burger.bean.directory.DirectoryNodeBean;
import com.solberix.data.fusion.api.burger.bean.directory.FolderDirectoryNodeBean;
import com.solberix.data.fusion.api.burger.bean.directory.model.MetricSetDirectoryBean;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the metric set catalog tree: a folder with children, or a metric set.
 */
@Data
public class MetricSetCatalogNodeDTO {

    private String id;
    private String parentId;
    private String name;
    private String nodeType;
    private boolean folder;
    private boolean usable;
    private String engineType;
    private List<MetricSetCatalogNodeDTO> children;

    /**
     * Converts the node and, for a folder, all nodes below it.
     */
    public static MetricSetCatalogNodeDTO fromBean(DirectoryNodeBean bean) {
        if (bean == null) {
            return null;
        }
        MetricSetCatalogNodeDTO dto = new MetricSetCatalogNodeDTO();
        dto.setId(bean.getId());
        dto.setParentId(bean.getpId());
        dto.setName(bean.getName());
        // nodeType is the text form of the bean's node type, or null. folder is true only when
        // that type reports isFolder. The folder flag and the children come from different checks,
        // so a node whose type is a folder but whose bean is not a FolderDirectoryNodeBean gets
        // folder true and no children.
        dto.setNodeType(bean.getNodeType() == null ? null : String.valueOf(bean.getNodeType()));
        dto.setFolder(bean.getNodeType() != null && bean.getNodeType().isFolder());
        dto.setUsable(bean.isUsable());
        // engineType is filled only for metric set beans and stays null for every other node.
        if (bean instanceof MetricSetDirectoryBean) {
            dto.setEngineType(((MetricSetDirectoryBean) bean).getEngineType());
        }
        List<MetricSetCatalogNodeDTO> children = new ArrayList<>();
        if (bean instanceof FolderDirectoryNodeBean) {
            for (DirectoryNodeBean child : ((FolderDirectoryNodeBean) bean).getChildren()) {
                MetricSetCatalogNodeDTO childDTO = fromBean(child);
                if (childDTO != null) {
                    children.add(childDTO);
                }
            }
        }
        dto.setChildren(children);
        return dto;
    }
}
