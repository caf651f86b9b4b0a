/*
 * Serves two endpoints under the same path, and the login check is marked as not required. A GET
 * answers the callback-URL verification and a POST receives a user's query. Both look up the robot
 * config by the path id, fetch the matching robot from IMRobotManager by the config's own id, and
 * cast it to WXRobot. The GET passes the signature parameters and echostr to verifyURL. The POST
 * first reads the raw request body and passes it, with the same parameters, to processQuery.
 */
package com.solberix.plugin.chat.dashboard;

import com.solberix.plugin.ai.base.im.IMRobotManager;
import com.solberix.plugin.ai.base.im.wx.WXRobot;
import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;
import com.solberix.plugin.conversation.bean.config.im.IMRobotType;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

@RestController
@LoginStatusChecker(required = false)
@RequestMapping("/v1/ai/chat/dashboard/api")
public class ChatDashboardApiController {

    /**
     * This bean is fetched with getBeanIfPresent, so it may be null. getIMRobotManager turns that
     * null into an error when a request arrives rather than when the controller is built.
     */
    private final IMRobotManager imRobotManager = ConversationContext.getBeanIfPresent(IMRobotManager.class);
    /**
     * This is static, so it is resolved once when the class loads, with getBean rather than the
     * optional lookup.
     */
    private static final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);

    /**
     * 企微验证
     */
    @GetMapping("/wx/asset/retrieval/{id}")
    public String wxVerifyURL(@PathVariable String id,
                              @RequestParam("msg_signature")String msgSignature,
                              @RequestParam("timestamp")String timestamp,
                              @RequestParam("nonce")String nonce,
                              @RequestParam("echostr")String echostr) {

        IMRobotConfigBean imRobotConfigBean = conversationConfigService.getIMRobotConfigById(id);

        // The cast assumes the id maps to a WXRobot; a robot of any other class makes the cast
        // throw ClassCastException.
        WXRobot wxAssetRetrievalAgent = (WXRobot)getIMRobotManager().getIMRobot(imRobotConfigBean.getId());
        // The robot type is fixed to ASSET_RETRIEVAL_ROBOT, and the path id is passed on along
        // with the signature fields.
        return wxAssetRetrievalAgent.verifyURL(msgSignature, timestamp, nonce, echostr, IMRobotType.ASSET_RETRIEVAL_ROBOT, id);
    }

    /**
     * 企微资源检索接收消息——用户发起查询
     */
    @PostMapping(value = "/wx/asset/retrieval/{id}", produces = "text/plain")
    public String wxAssetRetrieval(HttpServletRequest request,
                                   @PathVariable String id,
                                   @RequestParam("msg_signature")String msgSignature,
                                   @RequestParam("timestamp")String timestamp,
                                   @RequestParam("nonce")String nonce) {
        // The body is read before the config lookup, so it is taken from the request even if the
        // id later turns out not to resolve.
        String body = getHttpRequestBody(request);
        IMRobotConfigBean imRobotConfigBean = conversationConfigService.getIMRobotConfigById(id);
        WXRobot wxAssetRetrievalAgent = (WXRobot)getIMRobotManager().getIMRobot(imRobotConfigBean.getId());

        return wxAssetRetrievalAgent.processQuery(msgSignature, timestamp, nonce, body, request, id);
    }

    /**
     * Guards every use of the optional manager and throws IllegalStateException when the
     * capability is absent.
     */
    private IMRobotManager getIMRobotManager() {
        if (imRobotManager == null) {
            throw new IllegalStateException("IM robot capability is unavailable");
        }
        return imRobotManager;
    }

    /**
     * 获取http请求体
     * @param request http请求
     * @return String
     */
    private String getHttpRequestBody(HttpServletRequest request) {
        String body ="";
        // A value stored earlier under this attribute is used as the body, via toString, instead
        // of reading the request reader.
        Object cachedHttpRequestBody = request.getAttribute("cachedHttpRequestBody");
        if (cachedHttpRequestBody == null) {
            try {
                // The lines are joined with no separator, so line breaks are dropped: "a" and "b"
                // on two lines become "ab". On an IOException the error is logged and the empty
                // initial body is returned.
                body = request.getReader().lines().collect(Collectors.joining());
            } catch (IOException e) {
                FineLoggerFactory.getLogger().error("Read http request body error", e);
            }
        } else {
            body = cachedHttpRequestBody.toString();
        }
        return body;
    }
}
