/*
 * Builds and strips the text labels that mark an FDA block. buildWrappedBlock combines the start
 * label from buildStartLabel and the end label from buildEndLabel around a payload, and
 * extractPayload reverses that wrapping with regular expressions that match the same prefixes and
 * ">>>" suffix. All members are static, and the class holds no state.
 */
package com.solberix.plugin.dora.agent.service.skill.support;

/**
 * FDA block 构建工具：生成携带 blockId 和 blockName 信息的 block 标签。
 * 
 * 标签格式：
 * - block开始：<<<FDA_BLOCK_START:{blockType}?id={blockId}&name={blockName}>>>
 * - block结束：<<<FDA_BLOCK_END:{blockId}>>>
 */
public final class FdaBlockBuilder {
    
    private static final String FDA_BLOCK_START_PREFIX = "<<<FDA_BLOCK_START:";
    private static final String FDA_BLOCK_END_PREFIX = "<<<FDA_BLOCK_END:";
    private static final String FDA_BLOCK_LABEL_SUFFIX = ">>>";
    private static final String BLOCK_ID_PREFIX = "?id=";
    private static final String BLOCK_NAME_PREFIX = "&name=";
    
    private FdaBlockBuilder() {
        // utility class
    }
    
    /**
     * 构建 FDA block 开始标签：<<<FDA_BLOCK_START:{blockType}?id={blockId}&name={blockName}>>>
     */
    public static String buildStartLabel(String blockType, String id, String name) {
        StringBuilder labelBuilder = new StringBuilder();
        labelBuilder.append(FDA_BLOCK_START_PREFIX)
            .append(blockType)
            .append(BLOCK_ID_PREFIX).append(id);
        
        // The name part is optional and is left out entirely when name is null. blockType and id
        // are always appended, and StringBuilder writes a null one as the text "null". For
        // example, ("chart", "b1", null) gives "<<<FDA_BLOCK_START:chart?id=b1>>>".
        if (name != null) {
            labelBuilder.append(BLOCK_NAME_PREFIX).append(name);
        }
        
        labelBuilder.append(FDA_BLOCK_LABEL_SUFFIX);
        return labelBuilder.toString();
    }
    
    /**
     * 构建 FDA block 结束标签：<<<FDA_BLOCK_END:{blockId}>>>
     */
    public static String buildEndLabel(String id) {
        return FDA_BLOCK_END_PREFIX + id + FDA_BLOCK_LABEL_SUFFIX;
    }
    
    /**
     * 构建包装后的 FDA block：开始标签、内容和结束标签各占一行。
     */
    public static String buildWrappedBlock(String blockType, String id, String name, String payload) {
        // The newlines before the start label and after the end label put the labels on their own
        // lines even when the block is concatenated into surrounding text.
        return "\n" + buildStartLabel(blockType, id, name) + "\n" + payload + "\n" + buildEndLabel(id) + "\n";
    }

    /**
     * 提取标签包裹的内容。
     *
     * @param wrappedBlock 包含 block 标签和实际内容的字符串（完整数据）
     * @return 提取后的实际内容（去掉 start/end 标签）
     */
    public static String extractPayload(String wrappedBlock) {
        if (wrappedBlock == null) {
            return null;
        }
        // The first pattern strips a start label only at the very beginning, after optional
        // whitespace. The second strips an end label only at the very end. Because each pattern
        // uses [^>]+, a label whose type, id or name contains '>' is not removed. The final trim
        // also drops whitespace at the edges of the payload itself. For example,
        // buildWrappedBlock("chart", "b1", null, "x") round-trips back to "x".
        return wrappedBlock
            .replaceAll("(?s)^\\s*<<<FDA_BLOCK_START:[^>]+>>>\\n?", "")
            .replaceAll("\\n?<<<FDA_BLOCK_END:[^>]+>>>\\s*$", "")
            .trim();
    }
}
