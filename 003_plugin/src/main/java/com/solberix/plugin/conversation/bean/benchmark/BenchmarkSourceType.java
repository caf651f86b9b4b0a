/*
 * Defines the three kinds of benchmark question source and their per-kind behaviour for Excel
 * import and export. On import, fromTypeDisplay maps the type-column text to a constant, and
 * fillBeanFromRow then resolves the row's name column into a subject id or tag id on the bean. On
 * export, getTypeDisplay picks one of three caller-supplied labels and getSubjectDisplayName turns
 * the bean's id back into a name. Each constant overrides the two display methods, while
 * fillBeanFromRow switches on this.
 */
package com.solberix.plugin.conversation.bean.benchmark;

import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.excel.data.BenchmarkQueryExcelRow;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Map;

/**
 * 基准问题来源类型，定义不同类型的问题如何填充 Bean、解析行 type、以及展示时的主体名称。
 */
public enum BenchmarkSourceType {

    SUBJECT {
        @Override
        public String getTypeDisplay(String typeSubjectDisplay, String typeMetricDisplay, String typeTagDisplay) {
            return typeSubjectDisplay;
        }

        @Override
        public String getSubjectDisplayName(BenchmarkQueryBean bean, Map<String, String> subjectIdToName) {
            if (StringUtils.isEmpty(bean.getSubjectId())) {
                return "";
            }
            return ConversationSubjectUtil.getSubjectNameBySubjectId(bean.getSubjectId());
        }
    },
    METRIC {
        @Override
        public String getTypeDisplay(String typeSubjectDisplay, String typeMetricDisplay, String typeTagDisplay) {
            return typeMetricDisplay;
        }

        @Override
        public String getSubjectDisplayName(BenchmarkQueryBean bean, Map<String, String> subjectIdToName) {
            return "";
        }
    },
    TAG {
        @Override
        public String getTypeDisplay(String typeSubjectDisplay, String typeMetricDisplay, String typeTagDisplay) {
            return typeTagDisplay;
        }

        @Override
        public String getSubjectDisplayName(BenchmarkQueryBean bean, Map<String, String> tagIdToName) {
            return bean.getTagId() != null ? tagIdToName.getOrDefault(bean.getTagId(), "") : "";
        }
    };

    /** 返回该类型在 Excel 中的 type 列显示文案（由调用方传入国际化后的三种文案）。 */
    public abstract String getTypeDisplay(
            String typeSubjectDisplay,
            String typeMetricDisplay,
            String typeTagDisplay);

    /** 返回该行用于导出展示的主体/标签名称。 */
    public abstract String getSubjectDisplayName(BenchmarkQueryBean bean, Map<String, String> idToName);

    /**
     * 根据 Excel 行中的 type 列展示文案解析出对应的 SourceType，未匹配时默认为 SUBJECT。
     * @param typeText Excel type 列原始文本
     * @param typeSubjectDisplay 当前的「主体」显示文案
     * @param typeMetricDisplay  当前的「指标维度」显示文案
     * @param typeTagDisplay     当前的「标签」显示文案
     */
    public static BenchmarkSourceType fromTypeDisplay(String typeText,
            String typeSubjectDisplay, String typeMetricDisplay, String typeTagDisplay) {
        // Null becomes the empty string, and surrounding whitespace is dropped, so padded cell
        // text still matches a label.
        String t = (typeText != null) ? typeText.trim() : "";
        if (typeMetricDisplay != null && typeMetricDisplay.equals(t)) {
            return METRIC;
        }
        // This literal is accepted as METRIC even when the caller's metric label differs from it.
        if ("指标维度".equals(t)) {
        	return METRIC;
        }
        // Metric is tested before tag, so if both labels are equal the row is METRIC. The subject
        // label is never compared: blank, unknown or subject text all fall through to SUBJECT.
        if (typeTagDisplay != null && typeTagDisplay.equals(t)) {
            return TAG;
        }
        return SUBJECT;
    }

    /**
     * 根据当前类型与 Excel 行，填充 sourceType 及对应的 subjectId/tagId。
     */
    public void fillBeanFromRow(BenchmarkQueryBean bean,
            BenchmarkQueryExcelRow row,
            Map<String, String> nameToSubjectId,
            Map<String, String> nameToTagId) {
        // This is set before validation, so the bean already carries this type when a lookup below
        // throws.
        bean.setSourceType(this);
        switch (this) {
            case SUBJECT:
                // The name is only trimmed, so a whitespace-only name becomes empty and is
                // rejected.
                String subjectName = row.getSubjectName() != null ? row.getSubjectName().trim() : "";
                if (StringUtils.isEmpty(subjectName)) {
                    throw new IllegalArgumentException("Subject name is required for type SUBJECT, query: " + row.getQuery());
                }
                // A null map is treated like a missing entry and raises the unknown-name error.
                String subjectId = nameToSubjectId != null ? nameToSubjectId.get(subjectName) : null;
                if (subjectId == null) {
                    throw new IllegalArgumentException("Unknown subject name or no permission: " + subjectName);
                }
                bean.setSubjectId(subjectId);
                break;
            case TAG:
                // TAG rows reuse the subject-name column for the tag name.
                String tagName = row.getSubjectName() != null ? row.getSubjectName().trim() : "";
                if (StringUtils.isEmpty(tagName)) {
                    throw new IllegalArgumentException("Tag name is required for type TAG, query: " + row.getQuery());
                }
                String tagId = nameToTagId != null ? nameToTagId.get(tagName) : null;
                if (tagId == null) {
                    throw new IllegalArgumentException("Unknown tag name or no permission: " + tagName);
                }
                bean.setTagId(tagId);
                break;
            case METRIC:
                // METRIC rows read no name from the row and need neither map; they always get this
                // fixed subject id.
                bean.setSubjectId("QA_DATA_CENTER_SUBJECT_ID");
                break;
        }
    }
}
