package com.solberix.plugin.dora.agent.service.datacenter.file.security;

/**
 * 文件数据集日志脱敏：日志中只保留文件名与 ID 的少量首尾字符，避免记录完整的用户文件名和标识。
 */
public final class FileDatasetLogSanitizer {

    private static final String MASK = "***";
    private static final int ID_KEEP = 4;
    private static final int NAME_KEEP = 2;

    private FileDatasetLogSanitizer() {
    }

    /**
     * Keeps the first and last four characters of an id, e.g. "0123456789ab" gives "0123***89ab".
     * Ids of eight characters or fewer are fully masked; null stays null.
     */
    public static String maskId(String id) {
        if (id == null) {
            return null;
        }
        if (id.length() <= ID_KEEP * 2) {
            return MASK;
        }
        return id.substring(0, ID_KEEP) + MASK + id.substring(id.length() - ID_KEEP);
    }

    /**
     * Keeps the first two characters of the base name and the extension, e.g. "sales-2024.xlsx"
     * gives "sa***.xlsx". Null stays null.
     */
    public static String maskFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dotIndex = fileName.lastIndexOf('.');
        String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        String extension = dotIndex > 0 ? fileName.substring(dotIndex) : "";
        String kept = baseName.length() <= NAME_KEEP ? "" : baseName.substring(0, NAME_KEEP);
        return kept + MASK + extension;
    }
}
