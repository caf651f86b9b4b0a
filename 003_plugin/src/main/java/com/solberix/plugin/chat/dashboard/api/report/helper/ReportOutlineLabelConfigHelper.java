/*
 * Static helpers for report outlines written as Markdown with inline tags; the class keeps no
 * state between calls. Global prompt text is pulled out of, or stripped from, `<GlobalPrompt>`
 * blocks. Each `<HeadingMeta headingId="...">` line is paired with the heading that follows it, so
 * every heading id gets a merged list of dashboard configs from the global entry, its ancestor
 * headings and itself. The result of mergeHeadingDashboardConfigs is the input that
 * extractSectionHeadingDashboardConfigs narrows to one section. buildSplitBlocks cuts an outline
 * into blocks by character offset, and rebuildSectionsByMergeAfter must receive that same outline
 * to join adjacent blocks.
 */
package com.solberix.plugin.chat.dashboard.api.report.helper;

import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineDashboardConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineDataSourceConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOutlineSplitBlockBean;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportOutlineLabelConfigHelper {
    /**
     * Key in the data source map whose dashboard configs are added to every heading, before any
     * heading-specific ones.
     */
    private static final String GLOBAL_REPORT_DATA_SOURCE = "GLOBAL_REPORT_DATA_SOURCE";

    /**
     * The reluctant group plus DOTALL lets a block span lines while matching each block
     * separately, so "<GlobalPrompt>a</GlobalPrompt>x<GlobalPrompt>b</GlobalPrompt>" yields the
     * two matches "a" and "b".
     */
    private static final Pattern GLOBAL_PROMPT_PATTERN = Pattern
            .compile("<GlobalPrompt>(.*?)</GlobalPrompt>", Pattern.DOTALL);
    /**
     * Used with find, so the tag may sit anywhere on a line; group 1 is the id, and both the
     * self-closing and the open form are accepted.
     */
    private static final Pattern HEADING_META_PATTERN = Pattern
            .compile("<HeadingMeta\\s+headingId\\s*=\\s*\"([^\"]+)\"\\s*/?>");
    /**
     * Applied to trimmed lines when pairing a HeadingMeta with its heading. It requires whitespace
     * after one to six hashes, so "#" alone and "####### x" do not match.
     */
    private static final Pattern MARKDOWN_HEADING_PATTERN = Pattern
            .compile("^(#{1,6})\\s+.*$");
    /**
     * Applied to untrimmed line content when finding split boundaries, so an indented heading does
     * not start a block.
     */
    private static final Pattern STRICT_MARKDOWN_HEADING_PATTERN = Pattern
            .compile("^(#{1,6})\\s+.*$");
    /**
     * Matches a line holding nothing but a HeadingMeta tag and surrounding whitespace; this is
     * what lets a boundary extend upward over such lines.
     */
    private static final Pattern HEADING_META_LINE_PATTERN = Pattern
            .compile("^\\s*<HeadingMeta\\b[^>]*?/?>\\s*$");

    private ReportOutlineLabelConfigHelper() {
    }

    /**
     * 提取大纲全局标签块中的全局知识内容。
     */
    public static String extractGlobalKnowledge(String content) {
        if (content == null || content.isEmpty()) {
            return "";
        }
        Matcher matcher = GLOBAL_PROMPT_PATTERN.matcher(content);
        List<String> globalKnowledgeList = new ArrayList<String>();
        // Non-empty blocks are kept in document order and joined with newlines, and
        // whitespace-only blocks are dropped; with no block the result is an empty string.
        while (matcher.find()) {
            String knowledge = matcher.group(1);
            if (knowledge != null) {
                String trimmedKnowledge = knowledge.trim();
                if (!trimmedKnowledge.isEmpty()) {
                    globalKnowledgeList.add(trimmedKnowledge);
                }
            }
        }
        return String.join("\n", globalKnowledgeList);
    }

    /**
     * 移除大纲中的全局标签块。
     */
    public static String removeGlobalPromptContent(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }
        // Only the tags and their contents are removed; the line breaks around them stay in the
        // text.
        return GLOBAL_PROMPT_PATTERN.matcher(content).replaceAll("");
    }

    /**
     * 将标题级别的数据源标签按标题树结构合并成标题到看板配置的可见视图。
     * 根据 HeadingMeta 的 headingId 从全局提取结果中合并标签。
     * 合并规则：
     * 1. 全局级的标签会合并到所有章节
     * 2. 父级的标签会合并到所有子节
     * 3. 其次，兄弟及胞弟列之间不共享标签
     */
    public static Map<String, List<ReportOutlineDashboardConfigBean>> mergeHeadingDashboardConfigs(
            Map<String, ReportOutlineDataSourceConfigBean> dataSourceConfigs, String reportOutlineContent) {
        // The empty result is Collections.emptyMap(), which callers cannot modify.
        if (dataSourceConfigs == null || dataSourceConfigs.isEmpty() || isBlank(reportOutlineContent)) {
            return Collections.emptyMap();
        }
        // Headings without a HeadingMeta line are not parsed here, so they neither receive configs
        // nor end an ancestor's scope.
        final List<HeadingMetaInfo> headingMetaInfos = parseHeadingMetaInfos(reportOutlineContent);
        return buildMergedDashboardConfigs(dataSourceConfigs, headingMetaInfos);
    }

    /**
     * 从全局合并结果中，提取出当前章节提要中出现的标题对应的合并结果，
     * 保持当前 section outline 中 HeadingMeta 出现顺序。
     */
    public static Map<String, List<ReportOutlineDashboardConfigBean>> extractSectionHeadingDashboardConfigs(
            Map<String, List<ReportOutlineDashboardConfigBean>> mergedHeadingDashboardConfigs,
            String sectionOutline) {
        if (mergedHeadingDashboardConfigs == null || mergedHeadingDashboardConfigs.isEmpty()
                || isBlank(sectionOutline)) {
            return Collections.emptyMap();
        }
        List<HeadingMetaInfo> headingMetaInfos = parseHeadingMetaInfos(sectionOutline);
        if (headingMetaInfos.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, List<ReportOutlineDashboardConfigBean>> sectionHeadingDashboardConfigs = new LinkedHashMap<String, List<ReportOutlineDashboardConfigBean>>();
        // A LinkedHashSet drops repeated ids while keeping the order of their first appearance in
        // the section.
        Set<String> sectionHeadingIds = new LinkedHashSet<String>();
        for (HeadingMetaInfo headingMetaInfo : headingMetaInfos) {
            sectionHeadingIds.add(headingMetaInfo.getHeadingId());
        }
        for (String headingId : sectionHeadingIds) {
            List<ReportOutlineDashboardConfigBean> dashboardConfigs = mergedHeadingDashboardConfigs.get(headingId);
            // Ids with no merged entry map to an empty list, and the others get a fresh ArrayList,
            // so changing the returned lists leaves the merged map untouched.
            sectionHeadingDashboardConfigs.put(
                    headingId,
                    dashboardConfigs == null ? Collections.<ReportOutlineDashboardConfigBean>emptyList()
                            : new ArrayList<ReportOutlineDashboardConfigBean>(dashboardConfigs));
        }
        return sectionHeadingDashboardConfigs;
    }

    /**
     * 将全文提要拆分成可编辑的候选 section 块列表。
     * 每块以一个 Markdown 标题（连同其前面的 HeadingMeta 行）开头，
     * 第一个标题之前的非空内容单独成块。
     */
    public static List<ReportOutlineSplitBlockBean> buildSplitBlocks(String outline) {
        if (outline == null || outline.isEmpty()) {
            return Collections.emptyList();
        }
        final List<OutlineLineInfo> lineInfos = parseOutlineLineInfos(outline);
        final List<HeadingBoundaryInfo> headingBoundaryInfos = parseHeadingBoundaryInfos(lineInfos);
        final List<ReportOutlineSplitBlockBean> splitBlocks = new ArrayList<ReportOutlineSplitBlockBean>();
        final int outlineLength = outline.length();
        // With no heading line, the whole outline becomes one block with level 0 and empty heading
        // text.
        if (headingBoundaryInfos.isEmpty()) {
            splitBlocks.add(new ReportOutlineSplitBlockBean(0, 0, outlineLength, 0, "", outline));
            return splitBlocks;
        }
        int blockId = 0;
        int firstBoundaryStart = headingBoundaryInfos.get(0).getBoundaryStartOffset();
        // Text before the first boundary becomes its own block only if it holds non-whitespace. A
        // whitespace-only preface is left out, so the first block starts after it and a rebuild
        // omits it.
        if (firstBoundaryStart > 0 && !outline.substring(0, firstBoundaryStart).trim().isEmpty()) {
            splitBlocks.add(new ReportOutlineSplitBlockBean(blockId++, 0, firstBoundaryStart, 0, "",
                    outline.substring(0, firstBoundaryStart)));
        }
        for (int index = 0; index < headingBoundaryInfos.size(); index++) {
            HeadingBoundaryInfo currentHeadingBoundary = headingBoundaryInfos.get(index);
            int startOffset = currentHeadingBoundary.getBoundaryStartOffset();
            // Each block runs up to the next boundary's start. Because boundaries can extend
            // upward, blank lines above a heading's HeadingMeta lines belong to the next block
            // rather than the previous one.
            int endOffset = index + 1 < headingBoundaryInfos.size()
                    ? headingBoundaryInfos.get(index + 1).getBoundaryStartOffset()
                    : outlineLength;
            if (startOffset < endOffset) {
                splitBlocks.add(new ReportOutlineSplitBlockBean(
                        blockId++,
                        startOffset,
                        endOffset,
                        currentHeadingBoundary.getHeadingLevel(),
                        currentHeadingBoundary.getHeadingText(),
                        outline.substring(startOffset, endOffset)));
            }
        }
        if (splitBlocks.isEmpty()) {
            splitBlocks.add(new ReportOutlineSplitBlockBean(0, 0, outlineLength, 0, "", outline));
        }
        return splitBlocks;
    }

    /**
     * 基于拆分块和每个边界的合并标记重新构建 section 列表。
     * mergeAfter[index] = true 表示 splitBlocks[index] 与下一块应合并成一个 section
     */
    public static List<String> rebuildSectionsByMergeAfter(
            String outline, List<ReportOutlineSplitBlockBean> splitBlocks, List<Boolean> mergeAfter) {
        if (outline == null) {
            return Collections.emptyList();
        }
        if (splitBlocks == null || splitBlocks.isEmpty()) {
            return Collections.singletonList(outline);
        }
        // The flags are normalized to exactly size-1 entries, with missing or null flags treated
        // as false. The last block therefore always closes a section. Example: blocks [0,10),
        // [10,25), [25,40) with flags [true,false] give the sections outline[0,25) and
        // outline[25,40).
        List<Boolean> normalizedMergeAfter = normalizeMergeAfter(mergeAfter, splitBlocks.size());
        List<String> rebuiltSections = new ArrayList<String>();
        int currentSectionStartOffset = normalizeOffset(splitBlocks.get(0).getStartOffset(), outline.length());
        for (int index = 0; index < splitBlocks.size(); index++) {
            ReportOutlineSplitBlockBean splitBlock = splitBlocks.get(index);
            int blockEndOffset = normalizeOffset(splitBlock.getEndOffset(), outline.length());
            boolean shouldMergeWithNext = index < normalizedMergeAfter.size()
                    && Boolean.TRUE.equals(normalizedMergeAfter.get(index));
            if (!shouldMergeWithNext) {
                // Clamping keeps substring from throwing when the supplied blocks have a
                // decreasing end offset.
                if (blockEndOffset < currentSectionStartOffset) {
                    blockEndOffset = currentSectionStartOffset;
                }
                rebuiltSections.add(outline.substring(currentSectionStartOffset, blockEndOffset));
                if (index + 1 < splitBlocks.size()) {
                    // The next section starts at the next block's own start offset, not at the
                    // previous end, so any gap between the supplied blocks is left out.
                    currentSectionStartOffset = normalizeOffset(splitBlocks.get(index + 1).getStartOffset(), outline.length());
                }
            }
        }
        if (rebuiltSections.isEmpty()) {
            rebuiltSections.add(outline);
        }
        return rebuiltSections;
    }

    private static List<HeadingMetaInfo> parseHeadingMetaInfos(String sectionOutline) {
        List<HeadingMetaInfo> headingMetaInfos = new ArrayList<HeadingMetaInfo>();
        // \R splits on any line break. A HeadingMeta counts only when the next non-blank line is a
        // heading, and the level is taken from that heading.
        String[] lines = sectionOutline.split("\\R");
        for (int index = 0; index < lines.length; index++) {
            String headingId = extractHeadingId(lines[index]);
            if (headingId == null) {
                continue;
            }
            int headingLevel = parseHeadingLevel(lines, index + 1);
            if (headingLevel <= 0) {
                continue;
            }
            headingMetaInfos.add(new HeadingMetaInfo(headingId, headingLevel));
        }
        return headingMetaInfos;
    }

    /**
     * Offsets refer to the original string, and content excludes the terminator. "\r\n", "\r" and
     * "\n" each end a line, and a trailing terminator adds no empty line. Example: "a\r\nb" gives
     * (0,"a") and (3,"b").
     */
    private static List<OutlineLineInfo> parseOutlineLineInfos(String outline) {
        List<OutlineLineInfo> lineInfos = new ArrayList<OutlineLineInfo>();
        int cursor = 0;
        while (cursor < outline.length()) {
            int lineStartOffset = cursor;
            while (cursor < outline.length() && outline.charAt(cursor) != '\n' && outline.charAt(cursor) != '\r') {
                cursor++;
            }
            int lineContentEndOffset = cursor;
            if (cursor < outline.length()) {
                if (outline.charAt(cursor) == '\r' && cursor + 1 < outline.length() && outline.charAt(cursor + 1) == '\n') {
                    cursor += 2;
                } else {
                    cursor++;
                }
            }
            lineInfos.add(new OutlineLineInfo(lineStartOffset, outline.substring(lineStartOffset, lineContentEndOffset)));
        }
        return lineInfos;
    }

    private static List<HeadingBoundaryInfo> parseHeadingBoundaryInfos(List<OutlineLineInfo> lineInfos) {
        List<HeadingBoundaryInfo> headingBoundaryInfos = new ArrayList<HeadingBoundaryInfo>();
        // Tracks the last accepted start so boundary offsets stay strictly increasing, which
        // buildSplitBlocks relies on to produce non-overlapping blocks.
        int lastBoundaryStartOffset = -1;
        for (int lineIndex = 0; lineIndex < lineInfos.size(); lineIndex++) {
            OutlineLineInfo lineInfo = lineInfos.get(lineIndex);
            Matcher headingMatcher = STRICT_MARKDOWN_HEADING_PATTERN.matcher(lineInfo.getContent());
            if (!headingMatcher.matches()) {
                continue;
            }
            int boundaryStartOffset = resolveHeadingBoundaryStartOffset(lineInfos, lineIndex);
            // If the extended start does not pass the previous boundary, the heading line's own
            // start is tried; if that also fails, the heading is skipped.
            if (boundaryStartOffset <= lastBoundaryStartOffset) {
                boundaryStartOffset = lineInfo.getStartOffset();
            }
            if (boundaryStartOffset <= lastBoundaryStartOffset) {
                continue;
            }
            lastBoundaryStartOffset = boundaryStartOffset;
            // Group 0 is the whole line, so headingText keeps the leading hashes, for example "##
            // Sales".
            headingBoundaryInfos.add(new HeadingBoundaryInfo(
                    boundaryStartOffset,
                    headingMatcher.group(0),
                    headingMatcher.group(1).length()));
        }
        return headingBoundaryInfos;
    }

    /**
     * 若标题上方紧邻 HeadingMeta 行，则把边界向上扩展到连续的 HeadingMeta 行及其间的空行。
     */
    private static int resolveHeadingBoundaryStartOffset(List<OutlineLineInfo> lineInfos, int headingLineIndex) {
        OutlineLineInfo headingLineInfo = lineInfos.get(headingLineIndex);
        int boundaryStartOffset = headingLineInfo.getStartOffset();
        int scanIndex = headingLineIndex - 1;
        // Blank lines between the heading and its HeadingMeta are skipped first.
        while (scanIndex >= 0 && lineInfos.get(scanIndex).getContent().trim().isEmpty()) {
            scanIndex--;
        }
        if (scanIndex < 0) {
            return boundaryStartOffset;
        }
        // When the nearest non-blank line above the heading is not a HeadingMeta line, the
        // boundary is the heading line itself.
        if (!HEADING_META_LINE_PATTERN.matcher(lineInfos.get(scanIndex).getContent()).matches()) {
            return boundaryStartOffset;
        }
        boundaryStartOffset = lineInfos.get(scanIndex).getStartOffset();
        scanIndex--;
        // Further HeadingMeta lines and blank lines are absorbed until other text appears. For the
        // lines "text", "", "<HeadingMeta headingId=\"x\"/>", "", "## A", the boundary moves up to
        // the blank line after "text".
        while (scanIndex >= 0) {
            OutlineLineInfo scanLineInfo = lineInfos.get(scanIndex);
            String scanLineContent = scanLineInfo.getContent();
            if (HEADING_META_LINE_PATTERN.matcher(scanLineContent).matches()) {
                boundaryStartOffset = scanLineInfo.getStartOffset();
                scanIndex--;
                continue;
            }
            if (scanLineContent.trim().isEmpty()) {
                boundaryStartOffset = scanLineInfo.getStartOffset();
                scanIndex--;
                continue;
            }
            break;
        }
        return boundaryStartOffset;
    }

    private static List<Boolean> normalizeMergeAfter(List<Boolean> mergeAfter, int splitBlockSize) {
        // A flag sits between two neighbouring blocks, so n blocks need n-1 flags; zero blocks
        // give zero flags rather than a negative size.
        int expectedMergeAfterSize = Math.max(splitBlockSize - 1, 0);
        List<Boolean> normalizedMergeAfter = new ArrayList<Boolean>(expectedMergeAfterSize);
        for (int index = 0; index < expectedMergeAfterSize; index++) {
            boolean merge = mergeAfter != null && index < mergeAfter.size()
                    && Boolean.TRUE.equals(mergeAfter.get(index));
            normalizedMergeAfter.add(merge);
        }
        return normalizedMergeAfter;
    }

    /**
     * Clamps an offset into [0, contentLength] so it can be passed to substring.
     */
    private static int normalizeOffset(int offset, int contentLength) {
        if (offset < 0) {
            return 0;
        }
        if (offset > contentLength) {
            return contentLength;
        }
        return offset;
    }

    private static Map<String, List<ReportOutlineDashboardConfigBean>> buildMergedDashboardConfigs(
            Map<String, ReportOutlineDataSourceConfigBean> dataSourceConfigs,
            List<HeadingMetaInfo> headingMetaInfos) {
        // Headings are handled in document order with a stack of open ancestors. The LinkedHashSet
        // keeps global configs first, then ancestors from outermost to innermost, then the
        // heading's own, and drops later duplicates by equals. A repeated heading id replaces its
        // earlier value but keeps its first map position.
        Map<String, List<ReportOutlineDashboardConfigBean>> mergedConfigs = new LinkedHashMap<String, List<ReportOutlineDashboardConfigBean>>();
        ReportOutlineDataSourceConfigBean globalDataSourceConfig = dataSourceConfigs.get(GLOBAL_REPORT_DATA_SOURCE);
        Deque<HeadingMetaInfo> headingHierarchy = new ArrayDeque<HeadingMetaInfo>();
        for (HeadingMetaInfo headingMetaInfo : headingMetaInfos) {
            // Popping first means a sibling or a shallower heading never inherits from the heading
            // before it. Example: for h1 A, h2 B, h2 C, the stack at C is [A,B], B is popped, and
            // C inherits only from A.
            adjustHeadingHierarchy(headingHierarchy, headingMetaInfo.getHeadingLevel());
            Set<ReportOutlineDashboardConfigBean> dashboardConfigs = new LinkedHashSet<ReportOutlineDashboardConfigBean>();
            appendDashboardConfigs(globalDataSourceConfig, dashboardConfigs);
            appendAncestorDashboardConfigs(dataSourceConfigs, headingHierarchy, dashboardConfigs);
            appendDashboardConfigs(dataSourceConfigs.get(headingMetaInfo.getHeadingId()), dashboardConfigs);
            mergedConfigs.put(headingMetaInfo.getHeadingId(), new ArrayList<ReportOutlineDashboardConfigBean>(dashboardConfigs));
            // The heading is pushed only after its own list is built, so it is never counted as
            // its own ancestor.
            headingHierarchy.addLast(headingMetaInfo);
        }
        return mergedConfigs;
    }

    private static void adjustHeadingHierarchy(Deque<HeadingMetaInfo> headingHierarchy, int currentHeadingLevel) {
        // Every entry at the same or a deeper level is removed. Skipped levels still work: for h1,
        // h3, h2, the h3 is popped at h2 and the h1 stays as its parent.
        while (!headingHierarchy.isEmpty() && headingHierarchy.peekLast().getHeadingLevel() >= currentHeadingLevel) {
            headingHierarchy.pollLast();
        }
    }

    private static void appendAncestorDashboardConfigs(
            Map<String, ReportOutlineDataSourceConfigBean> dataSourceConfigs,
            Deque<HeadingMetaInfo> headingHierarchy,
            Set<ReportOutlineDashboardConfigBean> dashboardConfigs) {
        // ArrayDeque iterates from first to last, which is outermost to innermost here.
        for (HeadingMetaInfo headingMetaInfo : headingHierarchy) {
            appendDashboardConfigs(dataSourceConfigs.get(headingMetaInfo.getHeadingId()), dashboardConfigs);
        }
    }

    private static void appendDashboardConfigs(
            ReportOutlineDataSourceConfigBean dataSourceConfig,
            Set<ReportOutlineDashboardConfigBean> dashboardConfigs) {
        // Null data sources and null or empty config lists add nothing.
        if (dataSourceConfig == null || dataSourceConfig.getDashboardConfigs() == null
                || dataSourceConfig.getDashboardConfigs().isEmpty()) {
            return;
        }
        dashboardConfigs.addAll(dataSourceConfig.getDashboardConfigs());
    }

    /**
     * Lines are trimmed here, so an indented heading still pairs with a HeadingMeta even though it
     * is not a split boundary. The method returns -1 when the next non-blank line is not a heading
     * or no such line exists.
     */
    private static int parseHeadingLevel(String[] lines, int startIndex) {
        for (int index = startIndex; index < lines.length; index++) {
            String line = lines[index].trim();
            if (line.isEmpty()) {
                continue;
            }
            Matcher matcher = MARKDOWN_HEADING_PATTERN.matcher(line);
            if (!matcher.matches()) {
                return -1;
            }
            return matcher.group(1).length();
        }
        return -1;
    }

    private static String extractHeadingId(String line) {
        // Only the first tag on a line is read; the method returns null when the line has none.
        Matcher matcher = HEADING_META_PATTERN.matcher(line);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(1);
    }

    private static boolean isBlank(String content) {
        // Whitespace-only text counts as blank, as does null.
        return content == null || content.trim().isEmpty();
    }

    /**
     * One physical line: its start offset in the outline and its text without the line terminator.
     */
    private static final class OutlineLineInfo {
        private final int startOffset;
        private final String content;

        private OutlineLineInfo(int startOffset, String content) {
            this.startOffset = startOffset;
            this.content = content;
        }

        private int getStartOffset() {
            return startOffset;
        }

        private String getContent() {
            return content;
        }
    }

    /**
     * A split point: the start offset may lie above the heading line when HeadingMeta or blank
     * lines were absorbed, while the text and level come from the heading line.
     */
    private static final class HeadingBoundaryInfo {
        private final int boundaryStartOffset;
        private final String headingText;
        private final int headingLevel;

        private HeadingBoundaryInfo(int boundaryStartOffset, String headingText, int headingLevel) {
            this.boundaryStartOffset = boundaryStartOffset;
            this.headingText = headingText;
            this.headingLevel = headingLevel;
        }

        private int getBoundaryStartOffset() {
            return boundaryStartOffset;
        }

        private String getHeadingText() {
            return headingText;
        }

        private int getHeadingLevel() {
            return headingLevel;
        }
    }

    /**
     * A heading id paired with the level of the heading that follows its HeadingMeta line.
     */
    private static final class HeadingMetaInfo {
        private final String headingId;
        private final int headingLevel;

        private HeadingMetaInfo(String headingId, int headingLevel) {
            this.headingId = headingId;
            this.headingLevel = headingLevel;
        }

        private String getHeadingId() {
            return headingId;
        }

        private int getHeadingLevel() {
            return headingLevel;
        }
    }
}
