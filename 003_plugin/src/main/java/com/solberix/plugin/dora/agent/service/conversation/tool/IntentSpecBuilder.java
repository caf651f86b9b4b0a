/*
 * Turns a QueryContext into an IntentSpec. build first copies the dataset ID, subject ID and query
 * text. It then reads the generated DSL JSON, and falls back to the first intention only when the
 * DSL yields neither a metric nor a dimension. Disambiguation entries then fill only the fields
 * that are still empty. Last, the comparison flags are set on the built spec from keywords in the
 * query or from having two or more filter values.
 */
package com.solberix.plugin.dora.agent.service.conversation.tool;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.ai.base.model.intent.DimensionFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.type.WordType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 从 QueryContext 中提取 IntentSpec。
 * 优先使用已生成的 DSL，其次回退到意图/歧义信息。
 */
public class IntentSpecBuilder {

    /**
     * Matched as plain substrings of the lower-cased query; a single hit is enough to set both
     * flags.
     */
    private static final String[] COMPARE_KEYWORDS = {
            "哪个", "比较", "多一点", "少一点", "高于", "低于", "更高", "更低", "更大", "更小"
    };

    private IntentSpecBuilder() {
    }

    /**
     * A null context gives a spec with null strings, false flags and empty lists.
     */
    public static IntentSpec build(QueryContext context) {
        if (context == null) {
            return IntentSpec.builder().build();
        }
        IntentSpec.IntentSpecBuilder builder = IntentSpec.builder();
        builder.datasetId(context.getSelectedDatasource() != null ? context.getSelectedDatasource().getId() : null);
        builder.subjectId(context.getSelectedSubjectId());
        builder.originalQuery(context.getUserQuery());

        // The order matters: disambiguation runs after the DSL or intention fill so that it can
        // only fill gaps, and the flags are applied last because they depend on the final filter
        // values.
        boolean filled = fillFromDSL(builder, context.getDsl());
        if (!filled) {
            fillFromIntentions(builder, context.getIntentions());
        }
        fillFromDisambiguation(builder, context.getDisambiguation());

        IntentSpec spec = builder.build();
        applyCompareFlags(spec, context.getUserQuery());
        return spec;
    }

    /**
     * Returns true only when a metric or dimension object was found. Filter values alone still go
     * into the builder but return false, so the intention fill also runs and may replace them. On
     * any parse or read exception it returns false, and any values already set on the builder stay
     * there.
     */
    private static boolean fillFromDSL(IntentSpec.IntentSpecBuilder builder, String dsl) {
        if (dsl == null || dsl.trim().isEmpty()) {
            return false;
        }
        try {
            JSONObject root = JSON.parseObject(dsl);
            if (root == null) {
                return false;
            }

            // Three alternative key names are accepted. For example,
            // {"metrics":[{"name":"sales","field":"amt","agg":"SUM"}]} sets metricName "sales",
            // metricField "amt" and aggregation "SUM".
            JSONObject metric = firstObject(root, "metrics", "measures", "indicators");
            if (metric != null) {
                String metricName = metric.getString("name");
                builder.metricName(metricName);
                builder.metricField(metric.getString("field"));
                builder.aggregation(metric.getString("agg"));
                // The single-item list replaces metricNames only for a non-empty name; otherwise
                // the default empty list stays.
                if (metricName != null && !metricName.isEmpty()) {
                    builder.metricNames(Collections.singletonList(metricName));
                }
            }

            JSONObject dimension = firstObject(root, "dimensions", "groupBy", "group_by");
            if (dimension != null) {
                String dimensionName = dimension.getString("name");
                builder.dimensionName(dimensionName);
                builder.dimensionField(dimension.getString("field"));
                if (dimensionName != null && !dimensionName.isEmpty()) {
                    builder.dimensionNames(Collections.singletonList(dimensionName));
                }
            }

            List<String> filterValues = extractFilterValues(root, builder);
            if (!filterValues.isEmpty()) {
                builder.filterValues(filterValues);
            }
            return metric != null || dimension != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only the first bean and its first Intention are read; any later entries are ignored.
     */
    private static void fillFromIntentions(IntentSpec.IntentSpecBuilder builder, List<AIIntentionBean> intentions) {
        if (intentions == null || intentions.isEmpty()) {
            return;
        }
        AIIntentionBean bean = intentions.get(0);
        if (bean == null || bean.getIntentions() == null || bean.getIntentions().isEmpty()) {
            return;
        }
        Intention intention = bean.getIntentions().get(0);

        List<DimensionModel> dimensionList = intention.getDimension_list();
        if (dimensionList != null && !dimensionList.isEmpty()) {
            DimensionModel first = dimensionList.get(0);
            builder.dimensionName(first.getDisplay_mention());
            builder.dimensionField(first.getTable_field());
            // dimensionName and dimensionField come from the first entry even when its mention is
            // empty, while this list keeps every non-empty mention in input order.
            List<String> allDimensionNames = new ArrayList<>();
            for (DimensionModel d : dimensionList) {
                if (d.getDisplay_mention() != null && !d.getDisplay_mention().isEmpty()) {
                    allDimensionNames.add(d.getDisplay_mention());
                }
            }
            builder.dimensionNames(allDimensionNames);
        }

        List<MetricModel> metricList = intention.getMetric_list();
        if (metricList != null && !metricList.isEmpty()) {
            MetricModel first = metricList.get(0);
            builder.metricName(first.getDisplay_mention());
            builder.metricField(first.getTable_field());
            builder.aggregation(first.getAgg_func());
            List<String> allMetricNames = new ArrayList<>();
            for (MetricModel m : metricList) {
                if (m.getDisplay_mention() != null && !m.getDisplay_mention().isEmpty()) {
                    allMetricNames.add(m.getDisplay_mention());
                }
            }
            builder.metricNames(allMetricNames);
        }

        List<DimensionFilter> filterList = intention.getDimension_filter_list();
        if (filterList != null && !filterList.isEmpty()) {
            // A HashSet merges duplicate values across filters, but the resulting list does not
            // keep the input order.
            Set<String> values = new HashSet<>();
            for (DimensionFilter filter : filterList) {
                if (filter != null && filter.getValues() != null) {
                    values.addAll(filter.getValues());
                }
            }
            if (!values.isEmpty()) {
                builder.filterValues(new ArrayList<>(values));
            }
        }
    }

    /**
     * For each word type, the first DIMENSION entry and the first METRIC entry win. Every
     * non-empty DIMENSION_ENUM or DIMENSION_VALUE word becomes a filter value, with duplicates
     * kept.
     */
    private static void fillFromDisambiguation(IntentSpec.IntentSpecBuilder builder, List<DisambiguationBean> disambiguation) {
        if (disambiguation == null || disambiguation.isEmpty()) {
            return;
        }
        List<String> filterValues = new ArrayList<>();
        String dimensionName = null;
        String dimensionField = null;
        String metricName = null;
        String metricField = null;

        for (DisambiguationBean bean : disambiguation) {
            if (bean == null || bean.getWordType() == null) {
                continue;
            }
            WordType type = bean.getWordType();
            if (type == WordType.DIMENSION && dimensionName == null) {
                dimensionName = bean.getWord();
                dimensionField = bean.getFieldName();
            } else if (type == WordType.METRIC && metricName == null) {
                metricName = bean.getWord();
                metricField = bean.getFieldName();
            } else if ((type == WordType.DIMENSION_ENUM || type == WordType.DIMENSION_VALUE)) {
                if (bean.getWord() != null && !bean.getWord().isEmpty()) {
                    filterValues.add(bean.getWord());
                }
            }
        }

        // builder.build() is used only to read the current state. The field is overwritten
        // together with the name, even if a field was set earlier without a name.
        if (dimensionName != null && builder.build().getDimensionName() == null) {
            builder.dimensionName(dimensionName);
            builder.dimensionField(dimensionField);
        }
        if (metricName != null && builder.build().getMetricName() == null) {
            builder.metricName(metricName);
            builder.metricField(metricField);
        }
        // Disambiguation filter values are used only when the earlier steps produced none.
        if (!filterValues.isEmpty() && (builder.build().getFilterValues() == null || builder.build().getFilterValues().isEmpty())) {
            builder.filterValues(filterValues);
        }
    }

    /**
     * Both flags always receive the same value.
     */
    private static void applyCompareFlags(IntentSpec spec, String userQuery) {
        if (spec == null) {
            return;
        }
        boolean compare = false;
        if (userQuery != null) {
            // Locale.ROOT keeps the case mapping independent of the server locale; only Latin
            // letters are affected, and the keywords contain none.
            String normalized = userQuery.toLowerCase(Locale.ROOT);
            for (String keyword : COMPARE_KEYWORDS) {
                if (normalized.contains(keyword)) {
                    compare = true;
                    break;
                }
            }
        }
        // Two or more filter values imply a comparison even without a keyword; for example,
        // ["North","South"] sets both flags to true.
        if (!compare && spec.getFilterValues() != null && spec.getFilterValues().size() >= 2) {
            compare = true;
        }
        spec.setCompareRequired(compare);
        spec.setGroupByRequired(compare);
    }

    /**
     * Keys are tried in the given order. A key whose value is an empty array, an array starting
     * with a non-object, or a scalar is skipped, and the next key is tried. Returns null if no key
     * matches.
     */
    private static JSONObject firstObject(JSONObject root, String... keys) {
        for (String key : keys) {
            if (root.containsKey(key)) {
                Object val = root.get(key);
                if (val instanceof JSONArray) {
                    JSONArray arr = (JSONArray) val;
                    if (!arr.isEmpty() && arr.get(0) instanceof JSONObject) {
                        return arr.getJSONObject(0);
                    }
                } else if (val instanceof JSONObject) {
                    return (JSONObject) val;
                }
            }
        }
        return null;
    }

    private static List<String> extractFilterValues(JSONObject root, IntentSpec.IntentSpecBuilder builder) {
        List<String> values = new ArrayList<>();
        if (root == null) {
            return values;
        }
        if (!root.containsKey("filters")) {
            return values;
        }
        Object filtersObj = root.get("filters");
        if (!(filtersObj instanceof JSONArray)) {
            return values;
        }
        JSONArray filters = (JSONArray) filtersObj;
        for (int i = 0; i < filters.size(); i++) {
            JSONObject filter = filters.getJSONObject(i);
            if (filter == null) {
                continue;
            }
            // "values" may be an array, where each non-null item is stringified, or a single
            // value. For example, ["A",2] adds "A" and "2", and "A" adds "A". Duplicates are kept,
            // unlike in the intention path.
            Object v = filter.get("values");
            if (v instanceof JSONArray) {
                JSONArray arr = (JSONArray) v;
                for (int j = 0; j < arr.size(); j++) {
                    Object item = arr.get(j);
                    if (item != null) {
                        values.add(item.toString());
                    }
                }
            } else if (v != null) {
                values.add(v.toString());
            }
        }
        return values;
    }
}
