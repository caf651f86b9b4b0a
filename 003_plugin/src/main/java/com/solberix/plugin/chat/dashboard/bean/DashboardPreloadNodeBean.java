package com.solberix.plugin.chat.dashboard.bean;

import com.solberix.plugin.chat.dashboard.entity.DashboardPreloadNodeEntity;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * A preloaded dashboard node: the entry id, its creator and the ids of its semantic tags.
 */
@Data
public class DashboardPreloadNodeBean {
    /**
     * Item type of dashboard nodes in the item-to-tag links.
     */
    public static final String NODE_TYPE = "DASHBOARD";

    private String id;

    private String creator;

    /**
     * Never null: a node without tags has an empty list.
     */
    private List<String> tagIds = new ArrayList<>();

    public static DashboardPreloadNodeBean fromEntity(DashboardPreloadNodeEntity entity, List<String> tagIds) {
        DashboardPreloadNodeBean bean = new DashboardPreloadNodeBean();
        bean.setId(entity.getNodeId());
        bean.setCreator(entity.getCreator());
        bean.setTagIds(tagIds == null ? new ArrayList<>() : tagIds);
        return bean;
    }

    public static DashboardPreloadNodeEntity toEntity(DashboardPreloadNodeBean bean) {
        return new DashboardPreloadNodeEntity(bean.getId(), NODE_TYPE, bean.getCreator());
    }
}
