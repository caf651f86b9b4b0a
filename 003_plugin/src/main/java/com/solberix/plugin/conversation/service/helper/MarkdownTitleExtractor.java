package com.solberix.plugin.conversation.service.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 提取 Markdown 文本中的标题（以 1 到 6 个 # 开头的行），按出现顺序返回。代码块中的行不算标题
 */
public class MarkdownTitleExtractor {

    private static final Pattern TITLE_PATTERN = Pattern.compile("^\\s{0,3}(#{1,6})\\s+(.*?)\\s*#*\\s*$");

    private MarkdownTitleExtractor() {
    }

    public static List<Title> extractTitles(String markdown) {
        List<Title> titles = new ArrayList<>();
        if (markdown == null) {
            return titles;
        }
        boolean inCodeBlock = false;
        for (String line : markdown.split("\\r?\\n")) {
            if (line.trim().startsWith("```")) {
                inCodeBlock = !inCodeBlock;
                continue;
            }
            if (inCodeBlock) {
                continue;
            }
            Matcher matcher = TITLE_PATTERN.matcher(line);
            if (matcher.matches() && !matcher.group(2).isEmpty()) {
                titles.add(new Title(matcher.group(1).length(), matcher.group(2)));
            }
        }
        return titles;
    }

    /**
     * 一个标题：级别（# 的个数）和标题文字
     */
    @Data
    @AllArgsConstructor
    public static class Title {
        private int level;
        private String text;
    }
}
