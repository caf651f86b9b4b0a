/*
 * Carries a data-connection preload node's id and type, and converts it to and from
 * DCPreloadNodeEntity by copying both fields.
 */
package com.solberix.plugin.conversation.bean.dc;

import com.solberix.plugin.conversation.entity.DCPreloadNodeEntity;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 数据连接预加载节点
 */
@Data
@AllArgsConstructor
public class DCPreloadNodeBean {
    private String nodeId;
    private String nodeType;

    public static DCPreloadNodeBean fromEntity(DCPreloadNodeEntity dcPreloadNodeEntity) {
        return new DCPreloadNodeBean(dcPreloadNodeEntity.getNodeId(), dcPreloadNodeEntity.getNodeType());
    }

    /**
     * Static like fromEntity, so the bean is passed in; fields go to the entity constructor in
     * nodeId, nodeType order.
     */
    public static DCPreloadNodeEntity toEntity(DCPreloadNodeBean dcPreloadNodeBean) {
        return new DCPreloadNodeEntity(dcPreloadNodeBean.getNodeId(), dcPreloadNodeBean.getNodeType());
    }
}
