/*
 * Serves report-agent configuration endpoints under /dora/report: built-in report templates in the
 * caller's locale, an outline configuration generated from an uploaded report, and an attachment
 * download as an Excel file. All three endpoints pass their work as a callback to the shared
 * ExceptionHandler, together with an error message. The service and language beans are looked up
 * from ConversationContext once, when the controller is created. When the requested attachment can
 * no longer be read, the download sends a one-sheet workbook holding a localized notice instead of
 * the file.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.chat.dashboard.dto.report.ReportOutlineDashboardSelectDTO;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.dto.ReportSkillTemplateDTO;
import com.solberix.plugin.dora.agent.service.dto.SkillDTO;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.agent.service.report.ReportSkillConfigService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.cache.Attachment;
import com.fr.decision.webservice.Response;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.v2.org.apache.poi.xssf.usermodel.XSSFWorkbook;
import com.fr.web.AttachmentHelper;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 报告智能体控制器
 */
@RestController
@RequestMapping("/dora/report")
@DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
public class ReportSkillController {

    /**
     * These beans are resolved from ConversationContext when this controller instance is built, so
     * they must already be available then, and every request served by the instance shares them.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final ReportSkillConfigService reportSkillConfigService = ConversationContext.getBean(ReportSkillConfigService.class);
    private final UserLanguageConfigService languageService = ConversationContext.getBean(UserLanguageConfigService.class);

    /**
     * 获取内置报告模板
     */
    @GetMapping("/config/templates")
    public Response getBuiltinReportTemplates(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The template list is fetched for the locale that the language service derives from
            // the caller's authority and the request.
            List<ReportSkillTemplateDTO> templates = reportSkillConfigService.getBuiltinReportTemplates(
                    languageService.resolveLocale(userAuthority, request));
            return Response.ok(templates);
        }, "get report skill builtin templates error");
    }

    /**
     * 根据上传的报告自动生成报告大纲配置
     */
    @PostMapping("/config/outline/generate")
    public Response generateReportOutlineConfigByUploadedReport(@RequestBody ReportSkillOutlineGenerateRequestDTO requestDTO, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // A missing body is rejected before any user lookup or service call, but the fields
            // inside a present body are passed on unchecked and may be null.
            if (requestDTO == null) {
                throw new IllegalArgumentException("request body is empty");
            }
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The prompt, attachment id, selected dashboards and model config id are passed in
            // that order with the caller, and the returned SkillDTO becomes the payload.
            SkillDTO skillDTO = reportSkillConfigService.generateReportOutlineConfigByUploadedReport(
                    requestDTO.getUserPrompt(),
                    requestDTO.getAttachmentId(),
                    requestDTO.getDashboards(),
                    requestDTO.getLlmConfigId(),
                    userAuthority
            );
            return Response.ok(skillDTO);
        }, "generate report skill by uploaded report error");
    }

    /**
     * 下载指定附件 attachmentId 对应的 excel 文件
     */
    @GetMapping("/file/download/{attachmentId}")
    @DoraPermission
    public Response downloadExcelFile(@PathVariable String attachmentId, HttpServletRequest request, HttpServletResponse response) {
        return aiExceptionHandler.handleException(() -> {
            try {
                // A null id and an empty id both fail here, and the catch below wraps the
                // IllegalArgumentException.
                if (StringUtils.isEmpty(attachmentId)) {
                    throw new IllegalArgumentException("attachmentId is empty");
                }
                Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
                // A missing attachment, or one whose type or bytes are null, counts as expired.
                // The caller still receives an .xlsx download, with the original filename kept
                // when the attachment object exists.
                if (attachment == null || attachment.getType() == null || attachment.getBytes() == null) {
                    writeAttachmentExpiredExcel(request, response, attachment != null ? attachment.getFilename() : null);
                    return Response.success();
                }
                String fileName = attachment.getFilename();
                // An empty name becomes "report-data" and a missing .xlsx suffix is appended, so
                // "sales" becomes "sales.xlsx". The check is case-sensitive, so "sales.XLSX"
                // becomes "sales.XLSX.xlsx".
                if (StringUtils.isEmpty(fileName)) {
                    fileName = "report-data";
                }
                if (!fileName.endsWith(".xlsx")) {
                    fileName = fileName + ".xlsx";
                }
                // URLEncoder uses form encoding, which writes spaces as "+". Replacing them with
                // "%20" gives plain percent-encoding, so "Q1 sales.xlsx" becomes
                // "Q1%20sales.xlsx".
                String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()).replaceAll("\\+", "%20");

                response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                // The RFC 5987 filename* form carries a UTF-8 name. Headers are set before the
                // body is written, since a committed response ignores later headers.
                response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + encodedFileName);
                response.getOutputStream().write(attachment.getBytes());
                return Response.success();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "download report excel file error");
    }

    /**
     * Builds the fallback download with the same name normalization, encoding and headers as the
     * normal path, then writes a single-cell workbook with a localized message.
     */
    private void writeAttachmentExpiredExcel(HttpServletRequest request, HttpServletResponse response, String fileName) throws IOException {
        String finalFileName = StringUtils.isEmpty(fileName) ? "report-data" : fileName;
        if (!finalFileName.endsWith(".xlsx")) {
            finalFileName = finalFileName + ".xlsx";
        }
        String encodedFileName = URLEncoder.encode(finalFileName, StandardCharsets.UTF_8.name()).replaceAll("\\+", "%20");

        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + encodedFileName);

        // The user and locale are resolved only on this path, because only the fallback workbook
        // has text to localize.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        Locale locale = languageService.resolveLocale(userAuthority, request);
        // try-with-resources closes the workbook after it is written; the message sits in cell A1
        // of a sheet named Sheet1.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            workbook.createSheet("Sheet1").createRow(0).createCell(0).setCellValue(
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Report_Attachment_Data_Expired"));
            workbook.write(response.getOutputStream());
        }
    }

    /**
     * 根据上传报告自动生成大纲配置的请求参数
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ReportSkillOutlineGenerateRequestDTO {
        /**
         * The controller only checks that the body exists, so any of these fields may arrive null.
         */
        private String attachmentId;
        private String userPrompt;
        private String llmConfigId;
        private List<ReportOutlineDashboardSelectDTO> dashboards;
    }
}
