/*
 * Builds Feishu robots from stored robot configuration, supporting only the asset-retrieval type.
 * The robot is built from the config id plus the app id and secret taken from the Feishu params.
 * getType reports the Feishu platform.
 */
package com.solberix.plugin.ai.base.im.factory;

import com.solberix.plugin.ai.base.im.IMRobot;
import com.solberix.plugin.chat.dashboard.im.asset.FeiShuAssetRetrievalRobot;
import com.solberix.plugin.conversation.bean.config.im.FeiShuRobotParams;
import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;
import com.solberix.plugin.conversation.bean.config.im.IMRobotType;
import com.solberix.plugin.conversation.bean.config.im.IMType;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.IMRobotCondition;

@AutoBind
@Conditional({IMRobotCondition.class})
public class FeiShuRobotFactory implements IMRobotFactory {


    @Override
    public IMRobot createRobot(IMRobotType imRobotType, IMRobotConfigBean configBean) {
        // The params must be Feishu params. Otherwise this cast throws before the robot type is
        // checked.
        FeiShuRobotParams feiShuRobotParams = (FeiShuRobotParams) configBean.getImRobotParams();
        switch (imRobotType) {
            case ASSET_RETRIEVAL_ROBOT:
                // The app id and secret go on to the robot, which builds its own Feishu API client
                // from them.
                return new FeiShuAssetRetrievalRobot(configBean.getId(), feiShuRobotParams.getAppId(), feiShuRobotParams.getAppSecret());
            default:
                throw new IllegalArgumentException("Unsupported IMRobotType: " + imRobotType);
        }
    }

    @Override
    public IMType getType() {
        return IMType.FEI_SHU;
    }
}
