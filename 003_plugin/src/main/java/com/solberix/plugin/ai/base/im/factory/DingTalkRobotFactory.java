/*
 * Builds DingTalk robots from stored robot configuration. Only the asset-retrieval robot type is
 * supported. The DingTalk credentials and template id are read from the config's params and handed
 * to that robot, and getType reports which IM platform this factory serves.
 */
package com.solberix.plugin.ai.base.im.factory;

import com.solberix.plugin.ai.base.im.IMRobot;
import com.solberix.plugin.chat.dashboard.im.asset.DingTalkAssetRetrievalRobot;
import com.solberix.plugin.conversation.bean.config.im.DingTalkRobotParams;
import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;
import com.solberix.plugin.conversation.bean.config.im.IMRobotType;
import com.solberix.plugin.conversation.bean.config.im.IMType;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.IMRobotCondition;

/**
 * 钉钉机器人(robot)工厂
 */
@AutoBind
@Conditional({IMRobotCondition.class})
public class DingTalkRobotFactory implements IMRobotFactory {

    @Override
    public IMRobot createRobot(IMRobotType imRobotType, IMRobotConfigBean configBean) {
        // The cast runs before the switch, so a config whose params are not DingTalk params fails
        // with ClassCastException even when the robot type would have been rejected.
        DingTalkRobotParams dingTalkRobotParams = (DingTalkRobotParams) configBean.getImRobotParams();
        switch (imRobotType) {
            case ASSET_RETRIEVAL_ROBOT:
                return new DingTalkAssetRetrievalRobot(configBean.getId(), dingTalkRobotParams.getClientId(),
                        dingTalkRobotParams.getClientSecret(), dingTalkRobotParams.getTemplateId());
            default:
                // A null imRobotType never reaches this branch, because switching on a null enum
                // throws NullPointerException.
                throw new IllegalArgumentException("Unsupported IMRobotType: " + imRobotType);
        }
    }


    @Override
    public IMType getType() {
        return IMType.DING_TALK;
    }
}
