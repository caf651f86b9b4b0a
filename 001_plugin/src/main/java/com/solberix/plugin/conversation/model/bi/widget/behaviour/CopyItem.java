package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.Model;
import com.solberix.plugin.conversation.model.bi.widget.Item;

import lombok.Data;

/**
 * 复制一个字段，复制出的字段名为 name
 */
@Data
@Model("CopyItem")
public class CopyItem implements PreprocessingBehaviour {

    /**
     * 被复制的字段
     */
    private Item targetItem;

    /**
     * 复制出的字段名称
     */
    private String name;
}
