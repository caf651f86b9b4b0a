/*
 * Transfer object for a preloaded node; toBean reduces it to the bean that
 * DashboardPreloadNodeBean.toEntity turns into the stored entity.
 */
package com.solberix.plugin.chat.dashboard.dto.preload;

import com.solberix.plugin.chat.dashboard.bean.DashboardPreloadNodeBean;
import com.solberix.plugin.conversation.dto.datatag.SemanticTagDTO;

import java.util.List;

import lombok.Data;

/**
 * 预加载的仪表板节点：节点 id、名称、父节点、类型（PACKAGE 或 DASHBOARD）、创建者和语义标签
 */
@Data
public class PreloadDashboardNodeDTO {
    private String id;

    private String name;

    private String parentId;

    private String type;

    private String creator;

    private List<SemanticTagDTO> tags;

    /**
     * 存储用的节点只保存 id 和创建者
     */
    public DashboardPreloadNodeBean toBean() {
        // The bean's tagIds stays the empty list it starts with; the SemanticTagDTO tags are not
        // converted here.
        DashboardPreloadNodeBean bean = new DashboardPreloadNodeBean();
        bean.setId(id);
        bean.setCreator(creator);
        return bean;
    }
}
