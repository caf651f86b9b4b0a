/*
 * Exports one report widget as a PNG and hands it back to the agent as base64 text. `call` checks
 * the ids, takes the current servlet request and response from the Spring request context, and
 * runs the platform PNG export. The request wrapper carries the merged parameters, and the
 * response wrapper keeps the body bytes in memory. If that export throws or records a status
 * outside 2xx, `call` renders a `BufferedImage` with the user's authority and locale instead. It
 * writes that image as PNG into a new capture wrapper. The bytes from whichever path succeeded
 * become `imageBase64`, with `contentType` set to `image/png`.
 */
package com.solberix.plugin.dora.agent.service.skill.report.tool;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.impl.widget.parameter.Parameters;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.provider.api.FinePNGBufferImageProvider;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.context.request.RequestContextHolder;
import com.fr.third.springframework.web.context.request.ServletRequestAttributes;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

@AutoBind
public class ReportExportWidgetPngTool extends AbstractReportMcpTool {
    @Override
    public ToolDefinition getDefinition(Locale locale) {
        // The output schema returned by `outputSchema` announces the two keys that `call` puts in
        // its structured result.
        return new ToolDefinition("report.export_widget_png", "Report Widget PNG",
            "Export a report widget as a PNG image.", inputSchema(), outputSchema(), ToolAnnotations.builder().build());
    }

    @Override
    @SuppressWarnings("unchecked")
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        try {
            // A null request yields null arguments here rather than an immediate exception.
            Map<String, Object> args = request == null ? null : request.getArguments();
            String widgetId = stringArg(args, "widgetId");
            String reportId = stringArg(args, "reportId");
            // `isBlank` rejects null, empty and whitespace-only ids, so an id of "  " fails here
            // instead of reaching the exporter.
            if (StringUtils.isBlank(widgetId) || StringUtils.isBlank(reportId)) {
                return failure("widgetId or reportId is missing");
            }

            HttpServletRequest servletRequest = resolveRequest();
            // `resolveResponse` reads the request attributes bound to the current thread, so when
            // the tool runs with no servlet request bound, the failure below is returned.
            HttpServletResponse servletResponse = resolveResponse();
            if (servletRequest == null || servletResponse == null) {
                return failure("servlet request or response is missing");
            }

            Map<String, Object> conditions = mapArg(args, "conditions");
            // Tool conditions become request parameters, so the exporter filters the widget the
            // same way the fallback path does.
            HttpServletRequest exportRequest = wrapExportRequest(servletRequest, reportId, widgetId, conditions);
            // Output written by the exporter goes into this wrapper's buffer, and header setters
            // are swallowed, so nothing here writes to the real response's headers or body.
            PngExportResponseWrapper responseWrapper = new PngExportResponseWrapper(servletResponse);
            try {
                exportPng(exportRequest, responseWrapper);
                // The exporter can report failure through `setStatus`, `sendError` or
                // `sendRedirect` without throwing; `assertSuccessful` turns a non-2xx status into
                // an exception so the fallback still runs.
                responseWrapper.assertSuccessful();
            } catch (Exception exportException) {
                FineLoggerFactory.getLogger().info(
                    "ReportExportWidgetPngTool exportPNG failed, fallback to buildBufferImage: {}",
                    exportException.getMessage());
                // A new wrapper drops any partial bytes or error status left by the failed export,
                // so the fallback image is not appended to half an image.
                responseWrapper = new PngExportResponseWrapper(servletResponse);
                exportBufferImage(reportId, widgetId, conditions, context, responseWrapper);
                // An exception from the fallback happens inside this catch block, so it goes to
                // the outer catch and becomes a failure result carrying its message.
                responseWrapper.assertSuccessful();
            }

            byte[] imageBytes = responseWrapper.toByteArray();
            // The fallback writes nothing when `buildBufferImage` returns null, so a zero-length
            // buffer is reported here instead of returning an empty image.
            if (imageBytes.length == 0) {
                return failure("widget image is empty");
            }
            Map<String, Object> structured = new LinkedHashMap<String, Object>();
            // The standard Base64 encoder pads its output; for example, 3 bytes become 4
            // characters and 4 bytes become 8.
            structured.put("imageBase64", Base64.getEncoder().encodeToString(imageBytes));
            structured.put("contentType", "image/png");
            return success(structured);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("ReportExportWidgetPngTool failed", e);
            return failure(e.getMessage());
        }
    }

    /**
     * This is a protected hook around the static platform exporter, so a subclass can replace the
     * first export path.
     */
    protected void exportPng(HttpServletRequest request, HttpServletResponse response) throws Exception {
        FinePNGBufferImageProvider.exportPNG(request, response);
    }

    /**
     * This is a protected hook around the static image builder used by the fallback path.
     */
    protected BufferedImage buildBufferImage(String reportId, UserAuthority userAuthority, String widgetId,
                                             Parameters parameters) throws Exception {
        return FinePNGBufferImageProvider.buildBufferImage(reportId, userAuthority, widgetId, parameters);
    }

    protected HttpServletResponse resolveResponse() {
        // The cast expects servlet-based attributes; any other attribute type throws
        // `ClassCastException`, which `call` turns into a failure result.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return attributes == null ? null : attributes.getResponse();
    }

    private void exportBufferImage(String reportId, String widgetId, Map<String, Object> conditions,
                                   SkillContext context, HttpServletResponse response) throws Exception {
        // A missing authority throws, so the fallback fails through `call`'s outer catch instead
        // of rendering the widget without user context.
        UserAuthority userAuthority = resolveUserAuthority(context);
        if (userAuthority == null) {
            throw new IllegalArgumentException("userAuthority is missing");
        }
        BufferedImage image = buildBufferImage(reportId, userAuthority, widgetId,
            buildParameters(conditions, userAuthority));
        // A null image leaves the buffer empty, and `call` then rejects it with "widget image is
        // empty".
        if (image != null) {
            ImageIO.write(image, "png", response.getOutputStream());
        }
    }

    /**
     * It uses the same `getConditionParams` conversion as `wrapExportRequest`, so both export
     * paths receive identical filter values.
     */
    private Parameters buildParameters(Map<String, Object> conditions, UserAuthority userAuthority) {
        Hashtable<String, String[]> conditionParameters = DashboardBIInfoHelper.getConditionParams(conditions);
        return new Parameters.Builder()
            .setLocale(resolveUserLocale(userAuthority))
            .setRefer(conditionParameters)
            .build();
    }

    /**
     * Falls back to the JVM default locale when the authority or its info is missing, or when
     * reading the user locale throws.
     */
    private Locale resolveUserLocale(UserAuthority userAuthority) {
        try {
            return userAuthority != null && userAuthority.getInfo() != null
                ? userAuthority.getInfo().userLocale()
                : Locale.getDefault();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("ReportExportWidgetPngTool resolve user locale failed: {}",
                e.getMessage());
            return Locale.getDefault();
        }
    }

    /**
     * The order of the puts sets precedence: incoming request parameters first, then conditions,
     * then the tool's ids. For example, if the incoming query has `widgetId=a` and the tool
     * argument is `b`, the exporter sees `b`. `LinkedHashMap` keeps this insertion order for
     * `getParameterNames`.
     */
    private HttpServletRequest wrapExportRequest(HttpServletRequest request, String reportId, String widgetId,
                                                 Map<String, Object> conditions) {
        Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
        Map<String, String[]> requestParameters = request.getParameterMap();
        if (requestParameters != null) {
            parameters.putAll(requestParameters);
        }
        Hashtable<String, String[]> conditionParameters = DashboardBIInfoHelper.getConditionParams(conditions);
        parameters.putAll(conditionParameters);
        parameters.put("reportId", new String[]{reportId});
        parameters.put("widgetId", new String[]{widgetId});
        return new PngExportRequestWrapper(request, parameters);
    }

    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<String, Object>();
        schema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put("widgetId", property("string"));
        properties.put("reportId", property("string"));
        properties.put("conditions", property("object"));
        schema.put("properties", properties);
        schema.put("required", Arrays.asList("widgetId", "reportId"));
        return schema;
    }

    private Map<String, Object> outputSchema() {
        Map<String, Object> schema = new LinkedHashMap<String, Object>();
        schema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put("imageBase64", property("string"));
        properties.put("contentType", property("string"));
        schema.put("properties", properties);
        return schema;
    }

    private Map<String, Object> property(String type) {
        Map<String, Object> property = new LinkedHashMap<String, Object>();
        property.put("type", type);
        return property;
    }

    /**
     * All four parameter accessors read only the merged map, so the exporter sees exactly what
     * `wrapExportRequest` built, while other request data still comes from the wrapped request.
     */
    private static class PngExportRequestWrapper extends HttpServletRequestWrapper {

        private final Map<String, String[]> parameters;

        private PngExportRequestWrapper(HttpServletRequest request, Map<String, String[]> parameters) {
            super(request);
            this.parameters = parameters;
        }

        @Override
        public String getParameter(String name) {
            String[] values = parameters.get(name);
            // Returns the first value, or null when the name is absent or maps to an empty array.
            return values == null || values.length == 0 ? null : values[0];
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            // Callers get a read-only view, so the exporter cannot change the merged parameters.
            return Collections.unmodifiableMap(parameters);
        }

        @Override
        public Enumeration<String> getParameterNames() {
            return Collections.enumeration(parameters.keySet());
        }

        @Override
        public String[] getParameterValues(String name) {
            return parameters.get(name);
        }
    }

    /**
     * Collects the body in memory whether it is written through `getOutputStream` or `getWriter`.
     * It drops content type, length and header calls, and records status and message for
     * `assertSuccessful`. The status starts at 200, so an exporter that never sets one counts as
     * successful.
     */
    private static class PngExportResponseWrapper extends HttpServletResponseWrapper {

        private final ByteArrayOutputStream output = new ByteArrayOutputStream();
        private final ServletOutputStream outputStream = new PngExportServletOutputStream(output);
        private PrintWriter writer;
        private int status = HttpServletResponse.SC_OK;
        private String errorMessage;

        private PngExportResponseWrapper(HttpServletResponse response) {
            super(response);
        }

        @Override
        public ServletOutputStream getOutputStream() {
            return outputStream;
        }

        @Override
        public PrintWriter getWriter() {
            if (writer == null) {
                // The writer is created lazily and only once. It wraps the same byte buffer using
                // the platform default charset, so text and binary writes land in one array.
                writer = new PrintWriter(new OutputStreamWriter(output));
            }
            return writer;
        }

        @Override
        public void flushBuffer() {
            // `PrintWriter` buffers characters, so without this flush, text written through
            // `getWriter` would be missing from the captured bytes.
            if (writer != null) {
                writer.flush();
            }
        }

        /**
         * This setter and the content-length and header setters below do nothing, so the exporter
         * cannot set content type, length or headers on the real response.
         */
        @Override
        public void setContentType(String type) {
        }

        @Override
        public void setContentLength(int len) {
        }

        @Override
        public void setContentLengthLong(long len) {
        }

        @Override
        public void setHeader(String name, String value) {
        }

        @Override
        public void addHeader(String name, String value) {
        }

        @Override
        public void setDateHeader(String name, long date) {
        }

        @Override
        public void addDateHeader(String name, long date) {
        }

        @Override
        public void setIntHeader(String name, int value) {
        }

        @Override
        public void addIntHeader(String name, int value) {
        }

        @Override
        public void setStatus(int sc) {
            this.status = sc;
        }

        @Override
        public void setStatus(int sc, String sm) {
            this.status = sc;
            this.errorMessage = sm;
        }

        @Override
        public void sendError(int sc) {
            this.status = sc;
        }

        @Override
        public void sendError(int sc, String msg) {
            this.status = sc;
            this.errorMessage = msg;
        }

        @Override
        public void sendRedirect(String location) {
            // A redirect is recorded as 302 with the target as its message, so `assertSuccessful`
            // treats it as a failed export.
            this.status = HttpServletResponse.SC_FOUND;
            this.errorMessage = location;
        }

        private byte[] toByteArray() {
            // Flushing first makes sure pending writer text is included in the returned bytes.
            flushBuffer();
            return output.toByteArray();
        }

        private void assertSuccessful() {
            flushBuffer();
            // Only 200 to 299 pass. For example, 204 is accepted, while 302 or 500 throws with the
            // recorded message appended.
            if (status >= HttpServletResponse.SC_OK && status < HttpServletResponse.SC_MULTIPLE_CHOICES) {
                return;
            }
            throw new IllegalStateException("widget image export failed, status=" + status
                + (StringUtils.isBlank(errorMessage) ? "" : ", message=" + errorMessage));
        }
    }

    /**
     * An in-memory `ServletOutputStream` that feeds the wrapper's shared buffer; it always reports
     * ready and ignores write listeners.
     */
    private static class PngExportServletOutputStream extends ServletOutputStream {

        private final ByteArrayOutputStream output;

        private PngExportServletOutputStream(ByteArrayOutputStream output) {
            this.output = output;
        }

        @Override
        public void write(int b) throws IOException {
            // Only the single-byte write is overridden; bulk writes inherited from `OutputStream`
            // also arrive here one byte at a time.
            output.write(b);
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
        }
    }
}
