/*
 * Serves the WeChat callback endpoints for an asset-retrieval robot chosen by the id in the path.
 * Both handlers load the robot config through the static config service, fetch the robot from the
 * robot manager by that config's id, and cast it to WXRobot. The GET handler passes the signature,
 * timestamp, nonce and echostr to verifyURL. The POST handler first reads the raw body and passes
 * it, along with the request, to processQuery. The body comes from a request attribute when one is
 * cached, and otherwise from the servlet reader.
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
     * This is an instance field that shares the manager class's name, so in the calls below,
     * IMRobotManager.getIMRobot resolves to this field and not to a static method.
     */
    private final IMRobotManager IMRobotManager = ConversationContext.getBean(IMRobotManager.class);
    /**
     * Because the field is static, it is resolved from ConversationContext when the class is
     * initialized, so the context must already hold a ConversationConfigService by then.
     */
    private static final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);

    /**
     * 微信资产查询Agent验证URL
     *
     * @param msgSignature 此次请求的签名
     * @param timestamp    此次请求的时间戳
     * @param nonce        此次请求的随机字符串
     * @param echostr      自动加密生成的字符串
     * @return 验证结果
     */
    @GetMapping("/wx/asset/retrieval/{id}")
    public String wxVerifyURL(@PathVariable String id,
                              @RequestParam(value = "msg_signature") String msgSignature,
                              @RequestParam(value = "timestamp") String timestamp,
                              @RequestParam(value = "nonce") String nonce,
                              @RequestParam(value = "echostr") String echostr) {
        // The path id selects the robot config, and the robot itself is then fetched by the
        // config's own id.
        IMRobotConfigBean imRobotConfigBean = conversationConfigService.getIMRobotConfigById(id);
        // The cast throws ClassCastException if the robot registered under this id is not a
        // WXRobot.
        WXRobot wxAssetRetrievalAgent = (WXRobot) IMRobotManager.getIMRobot(imRobotConfigBean.getId());
        // The path id and the ASSET_RETRIEVAL_ROBOT type travel with the WeChat verification
        // parameters, and the returned string becomes the response body.
        return wxAssetRetrievalAgent.verifyURL(msgSignature, timestamp, nonce, echostr, IMRobotType.ASSET_RETRIEVAL_ROBOT, id);
    }

    /**
     * 微信资产查询Agent接收消息并处理
     *
     * @param request      普通 HttpServletRequest
     * @param msgSignature 此次请求的签名
     * @param timestamp    此次请求的时间戳
     * @param nonce        此次请求的随机字符串
     * @return 处理结果
     */
    @PostMapping(value = "/wx/asset/retrieval/{id}", produces = "text/plain")
    public String wxAssetRetrieval(HttpServletRequest request,
                                   @PathVariable String id,
                                   @RequestParam(value = "msg_signature") String msgSignature,
                                   @RequestParam(value = "timestamp") String timestamp,
                                   @RequestParam(value = "nonce") String nonce) {
        // The body is read first and handed to processQuery as a plain string, while the request
        // object is passed as well.
        String body = getHttpRequestBody(request);
        IMRobotConfigBean imRobotConfigBean = conversationConfigService.getIMRobotConfigById(id);
        WXRobot wxAssetRetrievalAgent = (WXRobot) IMRobotManager.getIMRobot(imRobotConfigBean.getId());
        return wxAssetRetrievalAgent.processQuery(msgSignature, timestamp, nonce, body, request, id);
    }

    /**
     * A servlet body reader can be consumed only once, so a body already stored under the
     * cachedHttpRequestBody attribute takes precedence. Otherwise the reader's lines are joined
     * with no separator, so a body of "a\nb" becomes "ab".
     */
    private String getHttpRequestBody(HttpServletRequest request) {
        String body = "";
        Object cachedHttpRequestBody = request.getAttribute("cachedHttpRequestBody");
        if (cachedHttpRequestBody == null) {
            try {
                body = request.getReader().lines().collect(Collectors.joining());
            } catch (IOException e) {
                // A read failure is logged and not rethrown, which leaves the body at its initial
                // empty value for the caller.
                FineLoggerFactory.getLogger().error("Read http request body error", e);
            }
        } else {
            body = cachedHttpRequestBody.toString();
        }

        return body;
    }
}
