/*
 * Converts a spreadsheet artifact into a JSON preview stream. Both public entry points check the
 * file name against the parser. The stream path first reads the artifact into memory with a
 * running size check. The shared private method then parses metadata with a limit of 1000, rejects
 * results without sheets, assembles the DTO and wraps its UTF-8 JSON in a new
 * AgentCoreBridgeArtifactStream. Errors leave as AgentArtifactPreviewException: unsupported names
 * map to 400, files over the size cap to 413, and other runtime or read failures to 500 after
 * being logged.
 */
package com.solberix.plugin.dora.agent.service.artifact;

import com.alibaba.fastjson2.JSON;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeArtifactStream;
import com.solberix.plugin.dora.agent.service.datacenter.file.parser.FileDatasetInput;
import com.solberix.plugin.dora.agent.service.datacenter.file.parser.FileDatasetParser;
import com.solberix.plugin.dora.agent.service.datacenter.file.parser.FineExcelDatasetParserAdapter;
import com.solberix.plugin.dora.agent.service.datacenter.file.parser.ParsedFileDataset;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactExcelPreviewDTO;
import com.fr.log.FineLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Excel 下载预览服务：统一负责解析 Excel 并组装结构化预览 JSON。
 */
@AutoBind
public class AgentArtifactExcelPreviewService {

    public static final String EXCEL_PREVIEW_FORMAT = "excel_preview";
    private static final int EXCEL_PREVIEW_PARSE_LIMIT = 1000;
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes; a file of exactly that size passes, and one byte more
     * is rejected.
     */
    private static final long MAX_FILE_SIZE_BYTES = 100L * 1024L * 1024L;

    /**
     * Parser and assembler are created directly for each service instance rather than looked up as
     * beans.
     */
    private final FileDatasetParser parser = new FineExcelDatasetParserAdapter();
    private final AgentArtifactExcelPreviewAssembler assembler = new AgentArtifactExcelPreviewAssembler();

    /**
     * The source artifact's status code is carried onto the preview stream.
     */
    public AgentCoreBridgeArtifactStream buildPreviewStream(AgentCoreBridgeArtifactStream sourceArtifact, String fileName) {
        // Checked before reading, so an unsupported file is rejected without consuming its stream.
        if (!supports(fileName)) {
            throw unsupportedException();
        }
        try {
            byte[] fileBytes = readBytes(sourceArtifact.getInputStream());
            return buildPreviewStream(fileBytes, fileName, sourceArtifact.getStatusCode());
        } catch (AgentArtifactPreviewException e) {
            throw e;
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error("Parse excel preview failed, fileName={}", fileName, e);
            throw parseFailedException(e);
        }
    }

    /**
     * Previews built from in-memory bytes always get status 200.
     */
    public AgentCoreBridgeArtifactStream buildPreviewStream(byte[] fileBytes, String fileName) {
        return buildPreviewStream(fileBytes, fileName, 200);
    }

    private AgentCoreBridgeArtifactStream buildPreviewStream(byte[] fileBytes,
                                                             String fileName,
                                                             int statusCode) {
        // Checked again here because the byte-array overload reaches this method without passing
        // through the stream overload.
        if (!supports(fileName)) {
            throw unsupportedException();
        }
        // Null bytes count as size 0 and are parsed as an empty input by InMemoryFileDatasetInput.
        validateFileSize(fileBytes == null ? 0L : fileBytes.length);
        try {
            ParsedFileDataset parsedFileDataset = parser.parseMetadata(
                    new InMemoryFileDatasetInput(fileBytes), fileName, EXCEL_PREVIEW_PARSE_LIMIT);
            validateParsedResult(parsedFileDataset);
            AgentArtifactExcelPreviewDTO preview = assembler.assemble(fileName, parsedFileDataset);
            byte[] payload = JSON.toJSONString(preview).getBytes(StandardCharsets.UTF_8);

            AgentCoreBridgeArtifactStream previewStream = new AgentCoreBridgeArtifactStream();
            previewStream.setInputStream(new ByteArrayInputStream(payload));
            previewStream.setContentType(AgentArtifactExcelPreviewErrorHelper.JSON_CONTENT_TYPE);
            // No content disposition is set on the preview; only the file name is kept from the
            // source.
            previewStream.setContentDisposition(null);
            previewStream.setFileName(fileName);
            previewStream.setStatusCode(statusCode);
            return previewStream;
        } catch (AgentArtifactPreviewException e) {
            // Rethrown as is, so a 400 or 413 from validation is not rewrapped as a 500 parse
            // failure.
            throw e;
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error("Parse excel preview failed, fileName={}", fileName, e);
            throw parseFailedException(e);
        }
    }

    /**
     * Zero sheets is treated as a 500 parse failure rather than an empty preview, so the
     * assembler's empty-sheet path is never reached from this service.
     */
    private void validateParsedResult(ParsedFileDataset parsedFileDataset) {
        List<?> sheets = parsedFileDataset == null ? null : parsedFileDataset.getSheets();
        if (sheets == null || sheets.isEmpty()) {
            throw parseFailedException(new IllegalStateException("Excel preview parsed no sheets"));
        }
    }

    public boolean supports(String fileName) {
        return parser.supports(fileName);
    }

    /**
     * Reads in 4096-byte chunks and checks the running total after each chunk, so an oversized
     * stream stops at the first chunk past the cap; e.g. a 200 MiB stream throws 413 once just
     * over 100 MiB have been read. The stream is not closed here.
     */
    private byte[] readBytes(InputStream inputStream) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        long total = 0;
        try {
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                total += length;
                validateFileSize(total);
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("Read excel artifact bytes failed", e);
            throw parseFailedException(e);
        }
    }

    private void validateFileSize(long fileSize) {
        if (fileSize > MAX_FILE_SIZE_BYTES) {
            throw new AgentArtifactPreviewException(
                    AgentArtifactExcelPreviewErrorHelper.EXCEL_PREVIEW_FILE_TOO_LARGE_CODE,
                    413,
                    AgentArtifactExcelPreviewErrorHelper.EXCEL_PREVIEW_FILE_TOO_LARGE_DETAIL);
        }
    }

    private AgentArtifactPreviewException unsupportedException() {
        return new AgentArtifactPreviewException(
                AgentArtifactExcelPreviewErrorHelper.EXCEL_PREVIEW_UNSUPPORTED_CODE,
                400,
                AgentArtifactExcelPreviewErrorHelper.EXCEL_PREVIEW_UNSUPPORTED_DETAIL);
    }

    private AgentArtifactPreviewException parseFailedException(Throwable cause) {
        return new AgentArtifactPreviewException(
                AgentArtifactExcelPreviewErrorHelper.EXCEL_PREVIEW_PARSE_FAILED_CODE,
                500,
                AgentArtifactExcelPreviewErrorHelper.EXCEL_PREVIEW_PARSE_FAILED_DETAIL,
                cause);
    }

    /**
     * Hands the parser a new ByteArrayInputStream over the same bytes on each openStream call, so
     * the input can be read more than once; null bytes become an empty array.
     */
    private static class InMemoryFileDatasetInput implements FileDatasetInput {
        private final byte[] bytes;

        private InMemoryFileDatasetInput(byte[] bytes) {
            this.bytes = bytes == null ? new byte[0] : bytes;
        }

        @Override
        public InputStream openStream() {
            return new ByteArrayInputStream(bytes);
        }
    }
}
