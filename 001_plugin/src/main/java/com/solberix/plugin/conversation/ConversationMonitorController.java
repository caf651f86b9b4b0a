/*
 * Exposes the monitoring HTTP endpoints under /ai/conversation/monitor, which save and read a
 * per-query image, list, count and export conversation details, edit remarks and error fields,
 * list monitored subjects and filter options, and record page-view metrics. Every handler except
 * commitMetric wraps its work in two layers. The outer DeferredResultExecutor.execute call
 * receives the route string and a lambda, and inside it aiExceptionHandler.handleException runs
 * the real work under an error label. The three service beans are fetched once per controller
 * instance from ConversationContext and shared by all handlers. The nested static classes are
 * request bodies plus one response body for the detail count, each with field-by-field equals and
 * hashCode.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.async.DeferredResultExecutor;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.monitor.detail.MonitorConversationDetailDTO;
import com.solberix.plugin.conversation.dto.monitor.result.MonitorFilterValuesDTO;
import com.solberix.plugin.conversation.exception.excel.MonitorExportDataOverflowException;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.service.MonitorService;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.context.request.async.DeferredResult;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa-config")
@RequestMapping("/ai/conversation/monitor")
public class ConversationMonitorController {
    /**
     * These fields are resolved when the controller instance is constructed, so
     * ConversationContext must already be able to supply these beans at that moment; the handlers
     * then reuse the same instances for every request.
     */
    private final MonitorService monitorService = ConversationContext.getBean(MonitorService.class);
    private final MetricService metricService = ConversationContext.getBean(MetricService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    /**
     * Carries its own ConversationVisitRefer value, which differs from the refer declared on the
     * class.
     */
    @PostMapping("/result/image")
    @ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
    public DeferredResult<Response> image(
            @RequestBody ConversationMonitorController.ImageRequestBean imageRequestBean,
            HttpServletRequest request) {
        // The chat session id is read inside the executor lambda but before handleException, so a
        // failure while reading it is not reported under the "image persist error" label.
        return DeferredResultExecutor.execute("/result/image", () -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            return aiExceptionHandler.handleException(() -> {
                // Stores the image string against the query id together with the chat session id;
                // the reply only signals success and carries no data.
                monitorService.persistImage(imageRequestBean.getQueryId(), imageRequestBean.getImage(), chatSessionId);
                return Response.success();
            }, "image persist error");
        });
    }

    @GetMapping("/detail/result/image")
    public DeferredResult<Response> getImage(@RequestParam String queryId) {
        // Returns the stored image for queryId wrapped by Response.ok; by @RequestParam's default
        // the queryId parameter is required.
        return DeferredResultExecutor.execute("/detail/result/image", () ->  aiExceptionHandler.handleException(
                () -> Response.ok(monitorService.getImage(queryId)), "get image error"));
    }

    @PostMapping("/detail")
    public DeferredResult<Response> getDetail(
            @RequestBody MonitorConversationDetailDTO detailDTO,
            HttpServletRequest request) {
        return DeferredResultExecutor.execute("/detail", () -> {
            // The user authority is built from the request before handleException and passed along
            // with the filter DTO to the service.
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return aiExceptionHandler.handleException(
                    () -> Response.ok(monitorService.getConversationDetail(detailDTO, userAuthority)),
                    "get detail error");
        });
    }

    @PostMapping("/detail/count")
    public DeferredResult<Response> getDetailCount(
            @RequestBody MonitorConversationDetailDTO detailDTO,
            HttpServletRequest request) {
        return DeferredResultExecutor.execute("/detail/count", () -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The bare long count is wrapped in MonitorDetailTotalCountBean, so the response body
            // is an object with a totalCount property rather than a raw number.
            return aiExceptionHandler.handleException(
                    () -> Response.ok(new MonitorDetailTotalCountBean(monitorService.getConversationDetailCount(detailDTO, userAuthority))),
                    "get detail error");
        });

    }

    @PostMapping("/detail/remark/update")
    public DeferredResult<Response> updateRemark(@RequestBody MonitorRemarkUpdateRequestBean remarkUpdateRequestBean) {
        // No user authority is built here; the remark is written by query id alone.
        return DeferredResultExecutor.execute("/detail/remark/update", () -> aiExceptionHandler.handleException(
                () -> {
                    monitorService.updateRemark(remarkUpdateRequestBean.getQueryId(), remarkUpdateRequestBean.getRemark());
                    return Response.success();
                },  "update remark error"));
    }

    /**
     * Carries its own ConversationVisitRefer value, which differs from the refer declared on the
     * class.
     */
    @PostMapping("/error/update")
    @ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
    public DeferredResult<Response> updateError(
            @RequestBody MonitorErrorUpdateRequestBean monitorErrorUpdateRequestBean,
            HttpServletRequest request) {
        return DeferredResultExecutor.execute("/error/update", () -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return aiExceptionHandler.handleException(() -> {
                // errorCode and errorMessage are forwarded as received together with the caller's
                // authority; fields missing from the body stay null in the bean and are passed as
                // null.
                monitorService.updateError(monitorErrorUpdateRequestBean.getQueryId(), monitorErrorUpdateRequestBean.getErrorCode(), monitorErrorUpdateRequestBean.getErrorMessage(), userAuthority);
                return Response.success();
            }, "update errorMessage error");
        });
    }

    @GetMapping("/detail/subjects")
    public DeferredResult<Response> getMonitorSubjects(HttpServletRequest request){
        return DeferredResultExecutor.execute("/detail/subjects", () -> aiExceptionHandler.handleException(() -> {
            // Here the user is built and checked inside handleException, so a failing
            // aiMonitorSuperUserCheck is reported under this handler's label and the subject list
            // is never fetched.
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            RequestUtils.aiMonitorSuperUserCheck(userAuthority);
            return Response.ok(monitorService.getMonitorSubjects(userAuthority));
        }, "get monitor subjects error"));
    }

    @PostMapping("/commit/metric")
    public Response commitMetric(@RequestBody ConversationMonitorController.MonitorMetricRequestBean metricRequestBean, HttpServletRequest request){
        // Unlike the other handlers this one runs synchronously without DeferredResultExecutor,
        // and constructUser runs outside handleException, so an exception from it leaves the
        // handler without passing through aiExceptionHandler.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        return aiExceptionHandler.handleException(() -> {
            // Only the user name is taken from the authority and sent with the view page to the
            // metric service.
            metricService.commitMonitorViewMetric(metricRequestBean.getViewPage(), userAuthority.getUserName());
            return Response.success();
        }, "commit metric error");
    }

    @PostMapping("/detail/filter/options")
    public DeferredResult<Response> getOptions(@RequestBody MonitorFilterOptionsRequestBean filterOptionsRequestBean){
        return DeferredResultExecutor.execute("/detail/filter/options", () -> aiExceptionHandler.handleException(() -> {
            // The filter values are computed from the subject id list alone, without the caller's
            // authority.
            MonitorFilterValuesDTO filterValues = monitorService.getFilterValues(filterOptionsRequestBean.getSubjectIds());
            return Response.ok(filterValues);
        }, "commit metric error"));
    }

    @PostMapping("/record/export")
    public DeferredResult<Response> exportAliases(@RequestBody MonitorConversationDetailDTO detailDTO, HttpServletResponse response, HttpServletRequest request) {
        return DeferredResultExecutor.execute("/record/export", () -> aiExceptionHandler.handleException(() -> {
            try {
                // The authority is built and checked by aiMonitorSuperUserCheck before anything is
                // counted or written, so a rejected caller gets no partial file.
                UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                RequestUtils.aiMonitorSuperUserCheck(userAuthority);
                // The same count used by /detail/count decides whether the export may run. The
                // limit is strict, so 100000 rows are exported while 100001 throw
                // MonitorExportDataOverflowException before any header or byte is written.
                long conversationDetailCount = monitorService.getConversationDetailCount(detailDTO, userAuthority);
                if (conversationDetailCount > 100000L){
                    throw new MonitorExportDataOverflowException();
                }
                // The content type, encoding and disposition headers must be set before the output
                // stream is written, because once the response is committed they can no longer
                // change.
                response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                response.setCharacterEncoding("utf-8");
                // URLEncoder uses form encoding, which turns spaces into '+'. Replacing them with
                // %20 gives the percent-encoding that the filename*=utf-8'' form of the header
                // expects.
                String fileName = URLEncoder.encode("管理员监管记录", "UTF-8").replaceAll("\\+", "%20");
                response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName + ".xlsx");
                // The workbook is streamed straight into the servlet output stream from the same
                // detail DTO that was counted.
                monitorService.exportQueryRecord(response.getOutputStream(), detailDTO);
            }catch (IOException e){
                // An IOException from encoding the name or from the output stream is rethrown
                // unchecked, so it reaches aiExceptionHandler wrapped in a RuntimeException.
                throw new RuntimeException(e);
            }
            // The body has already been written to the stream, so null is returned in place of a
            // Response.
            return null;
        }, "config error"));
    }

    /**
     * Body for /result/image, where queryId names the record and image holds the image content as
     * a string.
     */
    public static class ImageRequestBean {
        private String queryId;
        private String image;
        public ImageRequestBean() {
        }

        public String getQueryId() {
            return this.queryId;
        }

        public String getImage() {
            return this.image;
        }

        public void setQueryId(final String queryId) {
            this.queryId = queryId;
        }

        public void setImage(final String image) {
            this.image = image;
        }

        /**
         * Two beans are equal when both queryId and image match, with null equal only to null.
         * Calling canEqual on the other object keeps the relation symmetric if a subclass narrows
         * it.
         */
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof ConversationMonitorController.ImageRequestBean)) {
                return false;
            } else {
                ConversationMonitorController.ImageRequestBean other = (ConversationMonitorController.ImageRequestBean)o;
                if (!other.canEqual(this)) {
                    return false;
                } else {
                    Object this$queryId = this.getQueryId();
                    Object other$queryId = other.getQueryId();
                    if (this$queryId == null) {
                        if (other$queryId != null) {
                            return false;
                        }
                    } else if (!this$queryId.equals(other$queryId)) {
                        return false;
                    }

                    Object this$image = this.getImage();
                    Object other$image = other.getImage();
                    if (this$image == null) {
                        if (other$image != null) {
                            return false;
                        }
                    } else if (!this$image.equals(other$image)) {
                        return false;
                    }

                    return true;
                }
            }
        }

        protected boolean canEqual(final Object other) {
            return other instanceof ConversationMonitorController.ImageRequestBean;
        }

        /**
         * Folds each field as result * 59 + fieldHash, using 43 for null; with both fields null
         * the result is (1*59+43)*59+43 = 6061.
         */
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object $queryId = this.getQueryId();
            result = result * 59 + ($queryId == null ? 43 : $queryId.hashCode());
            Object $image = this.getImage();
            result = result * 59 + ($image == null ? 43 : $image.hashCode());
            return result;
        }

        public String toString() {
            return "ConversationMonitorController.ImageRequestBean(queryId=" + this.getQueryId() + ", image=" + this.getImage() + ")";
        }
    }

    /**
     * Body for /detail/remark/update, carrying the query id and the remark that replaces the
     * stored one.
     */
    public static class MonitorRemarkUpdateRequestBean {
        private String queryId;
        private String remark;

        public MonitorRemarkUpdateRequestBean() {
        }

        public String getQueryId() {
            return this.queryId;
        }

        public String getRemark() {
            return this.remark;
        }

        public void setQueryId(final String queryId) {
            this.queryId = queryId;
        }

        public void setRemark(final String remark) {
            this.remark = remark;
        }

        /**
         * Compares queryId and then remark, each null-safely, and returns false at the first
         * mismatch.
         */
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof ConversationMonitorController.MonitorRemarkUpdateRequestBean)) {
                return false;
            } else {
                ConversationMonitorController.MonitorRemarkUpdateRequestBean other = (ConversationMonitorController.MonitorRemarkUpdateRequestBean)o;
                if (!other.canEqual(this)) {
                    return false;
                } else {
                    Object this$queryId = this.getQueryId();
                    Object other$queryId = other.getQueryId();
                    if (this$queryId == null) {
                        if (other$queryId != null) {
                            return false;
                        }
                    } else if (!this$queryId.equals(other$queryId)) {
                        return false;
                    }

                    Object this$remark = this.getRemark();
                    Object other$remark = other.getRemark();
                    if (this$remark == null) {
                        if (other$remark != null) {
                            return false;
                        }
                    } else if (!this$remark.equals(other$remark)) {
                        return false;
                    }

                    return true;
                }
            }
        }

        protected boolean canEqual(final Object other) {
            return other instanceof ConversationMonitorController.MonitorRemarkUpdateRequestBean;
        }

        /**
         * Uses the same 59/43 folding as ImageRequestBean over queryId then remark, so swapping
         * the two values normally changes the hash.
         */
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object $queryId = this.getQueryId();
            result = result * 59 + ($queryId == null ? 43 : $queryId.hashCode());
            Object $remark = this.getRemark();
            result = result * 59 + ($remark == null ? 43 : $remark.hashCode());
            return result;
        }

        public String toString() {
            return "ConversationMonitorController.MonitorRemarkUpdateRequestBean(queryId=" + this.getQueryId() + ", remark=" + this.getRemark() + ")";
        }
    }

    /**
     * Body for /error/update; all three fields are forwarded unchanged to
     * MonitorService.updateError.
     */
    public static class MonitorErrorUpdateRequestBean {
        private String queryId;
        private String errorCode;
        private String errorMessage;

        public MonitorErrorUpdateRequestBean() {
        }

        public String getQueryId() {
            return this.queryId;
        }

        public String getErrorCode() {
            return this.errorCode;
        }

        public String getErrorMessage() {
            return this.errorMessage;
        }

        public void setQueryId(final String queryId) {
            this.queryId = queryId;
        }

        public void setErrorCode(final String errorCode) {
            this.errorCode = errorCode;
        }

        public void setErrorMessage(final String errorMessage) {
            this.errorMessage = errorMessage;
        }

        /**
         * Equal only when queryId, errorCode and errorMessage all match null-safely, checked in
         * that order.
         */
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof ConversationMonitorController.MonitorErrorUpdateRequestBean)) {
                return false;
            } else {
                ConversationMonitorController.MonitorErrorUpdateRequestBean other = (ConversationMonitorController.MonitorErrorUpdateRequestBean)o;
                if (!other.canEqual(this)) {
                    return false;
                } else {
                    Object this$queryId = this.getQueryId();
                    Object other$queryId = other.getQueryId();
                    if (this$queryId == null) {
                        if (other$queryId != null) {
                            return false;
                        }
                    } else if (!this$queryId.equals(other$queryId)) {
                        return false;
                    }

                    Object this$errorCode = this.getErrorCode();
                    Object other$errorCode = other.getErrorCode();
                    if (this$errorCode == null) {
                        if (other$errorCode != null) {
                            return false;
                        }
                    } else if (!this$errorCode.equals(other$errorCode)) {
                        return false;
                    }

                    Object this$errorMessage = this.getErrorMessage();
                    Object other$errorMessage = other.getErrorMessage();
                    if (this$errorMessage == null) {
                        if (other$errorMessage != null) {
                            return false;
                        }
                    } else if (!this$errorMessage.equals(other$errorMessage)) {
                        return false;
                    }

                    return true;
                }
            }
        }

        protected boolean canEqual(final Object other) {
            return other instanceof ConversationMonitorController.MonitorErrorUpdateRequestBean;
        }

        /**
         * A three-step fold: with only queryId set to a string whose hash is h and the other two
         * fields null, the result is ((59+h)*59+43)*59+43.
         */
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object $queryId = this.getQueryId();
            result = result * 59 + ($queryId == null ? 43 : $queryId.hashCode());
            Object $errorCode = this.getErrorCode();
            result = result * 59 + ($errorCode == null ? 43 : $errorCode.hashCode());
            Object $errorMessage = this.getErrorMessage();
            result = result * 59 + ($errorMessage == null ? 43 : $errorMessage.hashCode());
            return result;
        }

        public String toString() {
            return "ConversationMonitorController.MonitorErrorUpdateRequestBean(queryId=" + this.getQueryId() + ", errorCode=" + this.getErrorCode() + ", errorMessage=" + this.getErrorMessage() + ")";
        }
    }

    /**
     * Body for /commit/metric; viewPage is passed unchanged to
     * MetricService.commitMonitorViewMetric.
     */
    public static class MonitorMetricRequestBean {
        private String viewPage;

        public String getViewPage() {
            return viewPage;
        }

        public void setViewPage(String viewPage) {
            this.viewPage = viewPage;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof ConversationMonitorController.MonitorMetricRequestBean)) {
                return false;
            } else {
                ConversationMonitorController.MonitorMetricRequestBean other = (ConversationMonitorController.MonitorMetricRequestBean) o;
                if (!other.canEqual(this)) {
                    return false;
                } else {
                    Object this$viewPage = this.getViewPage();
                    Object other$viewPage = other.getViewPage();
                    if (this$viewPage == null) {
                        if (other$viewPage != null) {
                            return false;
                        }
                    } else if (!this$viewPage.equals(other$viewPage)) {
                        return false;
                    }

                    return true;
                }
            }
        }

        protected boolean canEqual(final Object other) {
            return other instanceof ConversationMonitorController.MonitorMetricRequestBean;
        }

        @Override
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object $viewPage = this.getViewPage();
            result = result * PRIME + ($viewPage == null ? 43 : $viewPage.hashCode());
            return result;
        }

        public String toString() {
            return "ConversationMonitorController.MonitorMetricRequestBean(viewPage=" + this.getViewPage() + ")";
        }
    }

    /**
     * Body for /detail/filter/options; subjectIds stays null if omitted and is passed to
     * MonitorService.getFilterValues as is.
     */
    public static class MonitorFilterOptionsRequestBean {
        private List<String> subjectIds;

        public List<String> getSubjectIds() {
            return subjectIds;
        }

        public void setSubjectIds(List<String> subjectIds) {
            this.subjectIds = subjectIds;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof ConversationMonitorController.MonitorFilterOptionsRequestBean)) {
                return false;
            } else {
                ConversationMonitorController.MonitorFilterOptionsRequestBean other = (ConversationMonitorController.MonitorFilterOptionsRequestBean) o;
                if (!other.canEqual(this)) {
                    return false;
                } else {
                    Object this$subjectIds = this.getSubjectIds();
                    Object other$subjectIds = other.getSubjectIds();
                    if (this$subjectIds == null) {
                        if (other$subjectIds != null) {
                            return false;
                        }
                    } else if (!this$subjectIds.equals(other$subjectIds)) {
                        return false;
                    }

                    return true;
                }
            }
        }

        protected boolean canEqual(final Object other) {
            return other instanceof ConversationMonitorController.MonitorFilterOptionsRequestBean;
        }

        @Override
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object $subjectIds = this.getSubjectIds();
            result = result * PRIME + ($subjectIds == null ? 43 : $subjectIds.hashCode());
            return result;
        }

        public String toString() {
            return "ConversationMonitorController.MonitorFilterOptionsRequestBean(subjectIds=" + this.getSubjectIds() + ")";
        }
    }

    /**
     * Response body for /detail/count; it has no no-argument constructor, only the one that takes
     * the count.
     */
    public static class MonitorDetailTotalCountBean {
        private long totalCount;

        public long getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(long totalCount) {
            this.totalCount = totalCount;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof MonitorDetailTotalCountBean)) {
                return false;
            } else {
                MonitorDetailTotalCountBean other = (MonitorDetailTotalCountBean) o;
                if (!other.canEqual(this)) {
                    return false;
                } else if (this.getTotalCount() != other.getTotalCount()) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        protected boolean canEqual(final Object other) {
            return other instanceof MonitorDetailTotalCountBean;
        }

        @Override
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            long $totalCount = this.getTotalCount();
            result = result * PRIME + (int) ($totalCount >>> 32 ^ $totalCount);
            return result;
        }

        public String toString() {
            return "ConversationMonitorController.MonitorDetailTotalCountBean(totalCount=" + this.getTotalCount() + ")";
        }

        public MonitorDetailTotalCountBean(long totalCount) {
            this.totalCount = totalCount;
        }
    }
}
