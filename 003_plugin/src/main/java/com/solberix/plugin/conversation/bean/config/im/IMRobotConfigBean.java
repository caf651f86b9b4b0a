/*
 * Converts a robot configuration between this in-memory form, which uses enum fields and typed
 * parameter objects, and a persisted entity that holds enum names and JSON strings. toEntity
 * writes each enum with name() and serializes both parameter holders through CopilotUtils.write.
 * fromEntity reverses this, using valueOf for the enums and picking the concrete parameter class
 * from the IM type it has already restored.
 */
package com.solberix.plugin.conversation.bean.config.im;

import com.solberix.plugin.conversation.entity.IMRobotConfigEntity;
import com.solberix.plugin.copilot.CopilotUtils;
import com.fr.third.fasterxml.jackson.core.type.TypeReference;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

@Data
public class IMRobotConfigBean {

    private String id;
    private String botName;
    private IMType imType;
    private IMRobotType robotType;
    private IMUserMatchType userMatchType;
    private String userIdMapRegex;
    private String domainName;
    private IMRobotParams imRobotParams;
    /**
     * Starts as an empty map, so getParams returns a map even when nothing was loaded or set.
     */
    private Map<String, Object> params = new HashMap<String, Object>();


    /**
     * The IM type, robot type and user match type must all be non-null, because name() is called
     * on each of them.
     */
    public static IMRobotConfigEntity toEntity(IMRobotConfigBean bean) {
        return new IMRobotConfigEntity(bean.getId(),
                bean.getBotName(),
                bean.getImType().name(),
                bean.getRobotType().name(),
                bean.getUserMatchType().name(),
                bean.getUserIdMapRegex(),
                bean.getDomainName(),
                CopilotUtils.write(bean.getImRobotParams()),
                CopilotUtils.write(bean.getParams())
        );
    }

    public static IMRobotConfigBean fromEntity(IMRobotConfigEntity entity) {

        IMRobotConfigBean bean = new IMRobotConfigBean();
        bean.setId(entity.getId());
        bean.setBotName(entity.getBotName());
        // valueOf needs the stored text to match a constant name exactly, so a renamed constant
        // leaves older rows unreadable.
        bean.setImType(IMType.valueOf(entity.getImType()));
        bean.setRobotType(IMRobotType.valueOf(entity.getRobotType()));
        bean.setUserMatchType(IMUserMatchType.valueOf(entity.getUserMatchType()));
        bean.setUserIdMapRegex(entity.getUserIdMapRegex());
        bean.setDomainName(entity.getDomainName());
        if (entity.getImRobotParams() != null) {
            // This must run after setImType, because the parameter class is chosen from
            // bean.getImType().
            bean.setImRobotParams(buildIMRobotParams(bean.getImType(), entity.getImRobotParams()));
        }
        // When the stored value is null, params keeps its empty-map default.
        if (entity.getParams() != null) {
            bean.setParams(CopilotUtils.parse(entity.getParams(), new TypeReference<Map<String, Object>>() {
            }));
        }
        return bean;
    }

    /**
     * The JSON is read as the class for its IM type. For example, DING_TALK is parsed as
     * DingTalkRobotParams.
     */
    private static IMRobotParams buildIMRobotParams(IMType imType, String json) {
        switch (imType) {
            case WE_COM:
                return CopilotUtils.parse(json, WeComRobotParams.class);
            case DING_TALK:
                return CopilotUtils.parse(json, DingTalkRobotParams.class);
            case FEI_SHU:
                return CopilotUtils.parse(json, FeiShuRobotParams.class);
            case TELEGRAM:
                return CopilotUtils.parse(json, TelegramRobotParams.class);
            default:
                throw new IllegalArgumentException("Unsupported IM type: " + imType);
        }
    }
}
