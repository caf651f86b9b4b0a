/*
 * Builds WeCom robots, supporting only the asset-retrieval type. Unlike the other platforms, it
 * reads no platform params and passes just the config id, so the params type is never checked.
 */
package com.solberix.plugin.ai.base.im.factory;

import com.solberix.plugin.ai.base.im.IMRobot;
import com.solberix.plugin.chat.dashboard.im.asset.WXAssetRetrievalRobot;
import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;
import com.solberix.plugin.conversation.bean.config.im.IMRobotType;
import com.solberix.plugin.conversation.bean.config.im.IMType;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.IMRobotCondition;

/**
 * 企业微信机器人(robot)工厂
 */
@AutoBind
@Conditional({IMRobotCondition.class})
public class WXRobotFactory implements IMRobotFactory {


    @Override
    public IMRobot createRobot(IMRobotType imRobotType, IMRobotConfigBean configBean) {
        switch (imRobotType) {
            case ASSET_RETRIEVAL_ROBOT:
                // Only the config id is used here; the params stored in the config are ignored.
                return new WXAssetRetrievalRobot(configBean.getId());
            default:
                throw new IllegalArgumentException("Unsupported IMRobotType: " + imRobotType);
        }
    }

    @Override
    public IMType getType() {
        return IMType.WE_COM;
    }
}
