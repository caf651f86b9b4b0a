/*
 * HTTP endpoints for the conversation monitor. The chat client posts each query's chart image and
 * error details, and the monitor pages read details, counts, subjects and filter options, update
 * remarks, record page views and export query records as a spreadsheet. The class-level VisitRefer
 * names the config module, while the image upload and error update carry their own VisitRefer
 * naming the intelligent-QA module. Every endpoint wraps its MonitorService or MetricService call
 * in the ExceptionHandler with a message naming the operation, and several first resolve the
 * caller's UserAuthority from the request.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.monitor.detail.MonitorConversationDetailDTO;
import com.solberix.plugin.conversation.dto.monitor.result.MonitorFilterValuesDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.service.MonitorService;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.annotation.VisitRefer;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import lombok.Data;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@RestController
@VisitRefer(refer = "plugin-bi-intelligent-qa-config")
@RequestMapping(value = "/ai/conversation/monitor")
public class ConversationMonitorController {

    private final MonitorService monitorService = ConversationContext.getBean(MonitorService.class);

    private final MetricService metricService = ConversationContext.getBean(MetricService.class);

    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    @PostMapping(value = "/result/image")
    @VisitRefer(refer = "plugin-bi-intelligent-qa")
    public Response image(@RequestBody ImageRequestBean imageRequestBean, HttpServletRequest request) {
        // The chat session id is read from the request before the handler runs and is stored with
        // the image under the query id.
        String chatSessionId = RequestUtils.getChatSessionId(request);
        return aiExceptionHandler.handleException(() -> {
            monitorService.persistImage(imageRequestBean.getQueryId(), imageRequestBean.getImage(), chatSessionId);
            return Response.success();
        }, "image persist error");
    }

    @Data
    public static class ImageRequestBean {
        private String queryId;
        private String image;
    }

    @GetMapping(value = "/detail/result/image")
    public Response getImage(@RequestParam String queryId) {
        return aiExceptionHandler.handleException(() -> {
            return Response.ok(monitorService.getImage(queryId));
        }, "get image error");
    }

    @PostMapping(value = "/detail")
    public Response getDetail(@RequestBody MonitorConversationDetailDTO detailDTO, HttpServletRequest request) {
        // The authority is built outside the handler, so a failure there is not reported under the
        // "get detail error" message.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        return aiExceptionHandler.handleException(() -> {
            return Response.ok(monitorService.getConversationDetail(detailDTO, userAuthority));
        }, "get detail error");
    }

    @PostMapping(value = "/detail/count")
    public Response getDetailCount(@RequestBody MonitorConversationDetailDTO detailDTO, HttpServletRequest request) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        return aiExceptionHandler.handleException(() -> {
            // The count is wrapped in a bean so the client receives an object with a totalCount
            // field rather than a bare number.
            return Response.ok(new MonitorDetailTotalCountBean(monitorService.getConversationDetailCount(detailDTO, userAuthority)));
        }, "get detail error");
    }

    @PostMapping(value = "/detail/remark/update")
    public Response updateRemark(@RequestBody MonitorRemarkUpdateRequestBean remarkUpdateRequestBean) {
        // No authority is built here; only the query id and the new remark text reach the service.
        return aiExceptionHandler.handleException(() -> {
            monitorService.updateRemark(remarkUpdateRequestBean.getQueryId(), remarkUpdateRequestBean.getRemark());
            return Response.success();
        }, "update remark error");
    }

    @Data
    public static class MonitorRemarkUpdateRequestBean {
        private String queryId;
        private String remark;
    }

    @PostMapping(value = "/error/update")
    @VisitRefer(refer = "plugin-bi-intelligent-qa")
    public Response updateError(@RequestBody MonitorErrorUpdateRequestBean monitorErrorUpdateRequestBean) {
        return aiExceptionHandler.handleException(() -> {
            // Records the error code and message against the query id; none of the three values is
            // checked here before the service call.
            monitorService.updateError(monitorErrorUpdateRequestBean.getQueryId(), monitorErrorUpdateRequestBean.getErrorCode(), monitorErrorUpdateRequestBean.getErrorMessage());
            return Response.success();
        }, "update errorMessage error");
    }

    @Data
    public static class MonitorErrorUpdateRequestBean {
        private String queryId;
        private String errorCode;
        private String errorMessage;
    }

    @GetMapping(value = "/detail/subjects")
    public Response getMonitorSubjects(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Unlike the detail endpoints, subjects require the monitor super-user check, which
            // runs inside the handler, so anything it throws is reported as "get monitor subjects
            // error".
            RequestUtils.aiMonitorSuperUserCheck(userAuthority);
            return Response.ok(monitorService.getMonitorSubjects(userAuthority));
        }, "get monitor subjects error");
    }

    @PostMapping(value = "/commit/metric")
    public Response commitMetric(@RequestBody MonitorMetricRequestBean metricRequestBean, HttpServletRequest request) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        return aiExceptionHandler.handleException(() -> {
            // Only the user name travels with the viewed page, so the metric is recorded per user
            // name, not per user id.
            metricService.commitMonitorViewMetric(metricRequestBean.getViewPage(), userAuthority.getUserName());
            return Response.success();
        }, "commit metric error");
    }

    @Data
    public static class MonitorMetricRequestBean {
        private String viewPage;
    }


    @PostMapping(value = "/detail/filter/options")
    public Response getOptions(@RequestBody MonitorFilterOptionsRequestBean filterOptionsRequestBean) {
        return aiExceptionHandler.handleException(() -> {
            // Filter values are derived from the selected subject ids alone. The handler message
            // reuses "commit metric error", so failures here carry that text.
            MonitorFilterValuesDTO filterValues = monitorService.getFilterValues(filterOptionsRequestBean.getSubjectIds());
            return Response.ok(filterValues);
        }, "commit metric error");
    }

    @Data
    public static class MonitorFilterOptionsRequestBean {
        private List<String> subjectIds;
    }

    /**
     * Response wrapper for the detail count. The explicit constructor replaces the no-argument
     * one, so the bean is always built from a count.
     */
    @Data
    public static class MonitorDetailTotalCountBean {
        private long totalCount;

        public MonitorDetailTotalCountBean(long totalCount) {
            this.totalCount = totalCount;
        }
    }

    @GetMapping(value = "/record/export")
    @LoginStatusChecker(required = false)
    public Response exportAliases(HttpServletResponse response, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            try {
                UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                RequestUtils.aiMonitorSuperUserCheck(userAuthority);
                // Headers must be set before anything is written, because the service streams the
                // xlsx straight into the response body.
                response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                response.setCharacterEncoding("utf-8");
                // URLEncoder turns spaces into "+", which the filename* form would keep literally,
                // so each "+" becomes %20; for example "a b" encodes to "a+b" and then "a%20b".
                String fileName = URLEncoder.encode("管理员监管记录", "UTF-8").replaceAll("\\+", "%20");
                response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName + ".xlsx");
                monitorService.exportQueryRecord(response.getOutputStream());
            } catch (IOException e) {
                // The checked IOException is wrapped in a RuntimeException so it reaches the
                // handler as an unchecked exception.
                throw new RuntimeException(e);
            }
            // The file has already been written to the response stream, so no Response body is
            // returned.
            return null;

        }, "config error");
    }
}
