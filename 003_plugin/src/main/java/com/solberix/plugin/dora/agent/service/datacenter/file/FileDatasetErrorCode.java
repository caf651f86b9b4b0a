/*
 * Holds the string error codes the file dataset feature reports, one constant per failure kind,
 * such as an invalid request, a missing node or attachment, an unsupported type, a parse failure
 * or a schema mismatch on update.
 */
package com.solberix.plugin.dora.agent.service.datacenter.file;

public final class FileDatasetErrorCode {

    public static final String REQUEST_INVALID = "DORA_FILE_REQUEST_INVALID";

    public static final String NODE_NOT_FOUND = "DORA_FILE_NODE_NOT_FOUND";

    public static final String SOURCE_NOT_MATCH = "DORA_FILE_SOURCE_NOT_MATCH";

    public static final String DATASOURCE_NOT_FOUND = "DORA_FILE_DATASOURCE_NOT_FOUND";

    public static final String ATTACHMENT_NOT_FOUND = "DORA_FILE_ATTACHMENT_NOT_FOUND";

    public static final String TYPE_UNSUPPORTED = "DORA_FILE_TYPE_UNSUPPORTED";

    public static final String PARSE_FAILED = "DORA_FILE_PARSE_FAILED";

    public static final String UPDATE_RUNNING = "DORA_FILE_UPDATE_RUNNING";

    public static final String UPDATE_SCHEMA_MISMATCH = "DORA_FILE_UPDATE_SCHEMA_MISMATCH";

    public static final String SEMANTIC_IMPORT_INVALID = "DORA_FILE_SEMANTIC_IMPORT_INVALID";

    public static final String FILE_SIZE_EXCEEDED = "DORA_FILE_SIZE_EXCEEDED";

    /**
     * Unlike the others, this value lacks the DORA_FILE_ prefix, so a check on that prefix will
     * not match it.
     */
    public static final String INTERNAL_ERROR = "DORA_INTERNAL_ERROR";

    /**
     * Private so the class only holds constants and is never instantiated.
     */
    private FileDatasetErrorCode() {
    }
}
