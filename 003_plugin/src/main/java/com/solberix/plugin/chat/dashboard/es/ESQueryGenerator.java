/*
 * Turns an annotated document class and a list of weighted search terms into one Elasticsearch
 * bool query. buildQuery first walks the class by reflection, going down only through NESTED
 * columns. It records each TEXT column with its dotted field path, the chain of nested paths above
 * it and its boost, and skips KEYWORD and other column types. The columns are then sorted by
 * nesting depth (none, one, two) and highlight flag. Top-level columns get a multi_match, nested
 * ones get nested or doubly nested match clauses, and highlight columns get nested queries with
 * named, highlighted inner hits. All of these are should clauses, with an optional ids filter that
 * limits the resource ids; QueryBuilder builds the individual clauses.
 */
package com.solberix.plugin.chat.dashboard.es;

import co.elastic.clients.elasticsearch._types.query_dsl.MatchQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import com.solberix.plugin.chat.dashboard.bean.IndexQueryBean;
import com.solberix.plugin.chat.dashboard.bean.WeightedTerm;
import com.solberix.plugin.chat.dashboard.es.search.SearchBoost;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Every member is static, and each buildQuery call rebuilds the column list by reflection, so
 * nothing is cached between calls.
 */
public class ESQueryGenerator {
    /**
     * Multipliers that toFloatBoost maps SearchBoost values to; they scale per-field scores and
     * appear in multi_match field strings such as title^2.0.
     */
    public static final Float HIGH_BOOST = 2.0f;
    public static final Float MEDIUM_BOOST = 1.0f;
    public static final Float LOW_BOOST = 0.2f;
    /**
     * Root path passed to walk; an empty current path gives top-level field names with no leading
     * dot.
     */
    public static final String DEFAULT_PATH = "";

    /**
     * rootClazz must carry ESColumn annotations on its searchable fields, and queryBean's weighted
     * term list must be non-null because it is iterated directly.
     */
    public static Query buildQuery(Class<?> rootClazz, IndexQueryBean queryBean) {
        List<ESColumnFieldInfo> esColumnFieldInfos = new ArrayList<>();
        // The nested path list starts empty, so top-level columns end up with no nested paths,
        // which sends them to the multi_match clause.
        walk(rootClazz, DEFAULT_PATH, new ArrayList<>(), esColumnFieldInfos);
        List<Query> shouldQueries = new ArrayList<>();
        List<Query> filterQueries = new ArrayList<>();
        List<WeightedTerm> weightedTerms = queryBean.getWeightedTerms();
        // Changes the caller's term objects in place: weight 0 becomes 1 and a weight of 0.5 stays
        // 0.5. This runs before both loops, so the highlight queries, which read weights from the
        // same objects later, also see the corrected values.
        weightedTerms.forEach(term -> term.setWeight(term.getWeight() == 0 ? 1 : term.getWeight()));
        // Suppose there are 2 terms, some top-level columns, 3 single-nested and 1 double-nested
        // non-highlight columns. This loop then adds 2 × (1 + 3 + 1) = 10 should clauses.
        for (WeightedTerm weightedTerm : weightedTerms) {
            String query = weightedTerm.getTerm();
            Float termWeight = weightedTerm.getWeight();
            addNotNestedFields(query, termWeight, esColumnFieldInfos, shouldQueries);
            addSingleNestedWithoutHighlightFields(query, termWeight, esColumnFieldInfos, shouldQueries);
            addDoubleNestedWithoutHighlightFields(query, termWeight, esColumnFieldInfos, shouldQueries);
        }
        // Highlight columns are handled once per column rather than once per term. Each gets a
        // single nested query that ORs all terms inside it, so only one inner_hits block per
        // column is requested.
        addSingleNestedHighlightFields(weightedTerms, esColumnFieldInfos, shouldQueries);
        addDoubleNestedHighlightFields(weightedTerms, esColumnFieldInfos, shouldQueries);
        // A null or empty resource id set adds no filter and leaves the search unrestricted.
        addResourceIdFilter(queryBean.getResourceIds(), filterQueries);
        // With only should clauses, a document must match at least one term to be returned. Once
        // the resource id filter is added, Elasticsearch's default minimum_should_match drops to
        // 0, so it is set to 1 here to keep requiring at least one matching term.
        return Query.of(q -> q.bool(b -> {
            b.should(shouldQueries);
            if (!filterQueries.isEmpty()) {
                b.filter(filterQueries);
                if (!shouldQueries.isEmpty()) {
                    b.minimumShouldMatch("1");
                }
            }
            return b;
        }));
    }

    /**
     * Limits hits to documents whose _id is in resourceIds, using filter context so the ids do not
     * change scores.
     */
    private static void addResourceIdFilter(Set<String> resourceIds, List<Query> filterQueries) {
        if (CollectionUtils.isEmpty(resourceIds)) {
            return;
        }
        // The ids query takes a list, so the set is copied; being a set, it holds no duplicate
        // ids.
        filterQueries.add(Query.of(q -> q.ids(ids -> ids.values(new ArrayList<>(resourceIds)))));
    }

    /**
     * Adds one nested-inside-nested match per two-level non-highlight column for the given term.
     */
    private static void addDoubleNestedWithoutHighlightFields(String query, Float termWeight, List<ESColumnFieldInfo> esColumnFieldInfos, List<Query> shouldQueries) {
        List<ESColumnFieldInfo> doubleNestedFields = esColumnFieldInfos.stream()
                .filter(ESQueryGenerator::isDoubleNestedWithoutHighlight)
                .collect(Collectors.toList());
        if (!doubleNestedFields.isEmpty()) {
            for (ESColumnFieldInfo doubleNestedField : doubleNestedFields) {
                String outerPathName = doubleNestedField.getNestedPaths().get(0);
                // For nestedPaths [msgs, msgs.parts], splitting the second entry on dots and
                // taking index 1 gives parts. buildDoubleNestedMatch joins it back into
                // msgs.parts. The first entry from walk is always a bare field name, so index 1 is
                // the inner field name.
                String innerPathName = doubleNestedField.getNestedPaths().get(1).split("\\.")[1];
                // Field boost times term weight: a LOW column (0.2) with term weight 3 gives 0.6.
                Float finalBoost = doubleNestedField.getBoost() * termWeight;
                shouldQueries.add(QueryBuilder.buildDoubleNestedMatch(
                        outerPathName,
                        innerPathName,
                        doubleNestedField.getFieldPath(),
                        query,
                        finalBoost
                ));
            }
        }
    }

    /**
     * Same as the double-nested variant but wraps a single nested query on the only nested path,
     * e.g. path msgs for field msgs.body.
     */
    private static void addSingleNestedWithoutHighlightFields(String query, Float termWeight, List<ESColumnFieldInfo> esColumnFieldInfos, List<Query> shouldQueries) {
        List<ESColumnFieldInfo> singleNestedFields = esColumnFieldInfos.stream()
                .filter(ESQueryGenerator::isSingleNestedWithoutHighlight)
                .collect(Collectors.toList());
        if (!singleNestedFields.isEmpty()) {
            for (ESColumnFieldInfo singleNestedField : singleNestedFields) {
                String outerPathName = singleNestedField.getNestedPaths().get(0);
                // For example, a HIGH column (2.0) with term weight 1.5 gives 3.0.
                Float finalBoost = singleNestedField.getBoost() * termWeight;
                shouldQueries.add(QueryBuilder.buildNestedMatch(
                        outerPathName,
                        singleNestedField.getFieldPath(),
                        query,
                        finalBoost
                ));
            }
        }
    }

    /**
     * Term weights are applied per term inside QueryBuilder, so only the field boost is passed
     * from here.
     */
    private static void addDoubleNestedHighlightFields(List<WeightedTerm> terms, List<ESColumnFieldInfo> esColumnFieldInfos, List<Query> shouldQueries) {
        List<ESColumnFieldInfo> doubleNestedHighlightFields;
        doubleNestedHighlightFields = esColumnFieldInfos.stream()
                .filter(ESQueryGenerator::isDoubleNestedHighlight)
                .collect(Collectors.toList());
        if (!doubleNestedHighlightFields.isEmpty()) {
            for (ESColumnFieldInfo doubleNestedHighlightField : doubleNestedHighlightFields) {
                // The inner hit name is the field path with dots replaced, e.g. msgs.parts.text
                // becomes msgs_parts_text. Each highlighted column thus gets its own name, since
                // Elasticsearch rejects duplicate inner_hits names in one request.
                String innerHitName = doubleNestedHighlightField.getFieldPath().replace(".", "_");
                String outerPathName = doubleNestedHighlightField.getNestedPaths().get(0);
                String innerPathName = doubleNestedHighlightField.getNestedPaths().get(1).split("\\.")[1];
                Float fieldBoost = doubleNestedHighlightField.getBoost();
                shouldQueries.add(QueryBuilder.buildDoubleNestedHighlightQuery(
                        outerPathName,
                        innerPathName,
                        doubleNestedHighlightField.getFieldPath(),
                        innerHitName,
                        terms,
                        fieldBoost
                ));
            }
        }
    }

    /**
     * Single-level version of addDoubleNestedHighlightFields, nesting only on the column's one
     * nested path.
     */
    private static void addSingleNestedHighlightFields(List<WeightedTerm> terms, List<ESColumnFieldInfo> esColumnFieldInfos, List<Query> shouldQueries) {
        List<ESColumnFieldInfo> singleNestedHighlightFields;
        singleNestedHighlightFields = esColumnFieldInfos.stream()
                .filter(ESQueryGenerator::isSingleNestedHighlight)
                .collect(Collectors.toList());

        if (!singleNestedHighlightFields.isEmpty()) {
            for (ESColumnFieldInfo singleNestedHighlightField : singleNestedHighlightFields) {
                String innerHitName = singleNestedHighlightField.getFieldPath().replace(".", "_");
                Float fieldBoost = singleNestedHighlightField.getBoost();
                shouldQueries.add(QueryBuilder.buildNestedHighlightQuery(
                        singleNestedHighlightField.getNestedPaths().get(0),
                        singleNestedHighlightField.getFieldPath(),
                        innerHitName,
                        terms,
                        fieldBoost
                ));
            }
        }
    }


    /**
     * Puts all columns with no nested path into one multi_match for this term. Only the term
     * weight is the query boost; each column's own boost travels inside its field string.
     */
    private static void addNotNestedFields(String query, Float termWeight, List<ESColumnFieldInfo> esColumnFieldInfos, List<Query> shouldQueries) {
        // CollectionUtils.isEmpty also counts a null nested path list as top-level.
        List<ESColumnFieldInfo> fieldsWithoutNested = esColumnFieldInfos.stream()
                .filter(esColumnFieldInfo -> CollectionUtils.isEmpty(esColumnFieldInfo.getNestedPaths()))
                .collect(Collectors.toList());
        if (!fieldsWithoutNested.isEmpty()) {
            // With term weight 3 and fields [title^2.0, summary^0.2], a title match is scaled by
            // both 3 and 2.0.
            shouldQueries.add(QueryBuilder.buildMultiMatchQuery(query, termWeight, getNoNestedBoostFields(fieldsWithoutNested)));
        }
    }

    /**
     * The four predicates below split columns by highlight flag and a nesting depth of exactly one
     * or two. A column nested three or more levels deep satisfies none of them and gets no clause.
     */
    private static boolean isSingleNestedHighlight(ESColumnFieldInfo esColumnFieldInfo) {
        return esColumnFieldInfo.getColumn().highlight() && esColumnFieldInfo.getNestedPaths().size() == 1;
    }

    private static boolean isDoubleNestedHighlight(ESColumnFieldInfo esColumnFieldInfo) {
        return esColumnFieldInfo.getColumn().highlight() && esColumnFieldInfo.getNestedPaths().size() == 2;
    }

    private static boolean isSingleNestedWithoutHighlight(ESColumnFieldInfo esColumnFieldInfo) {
        return !esColumnFieldInfo.getColumn().highlight() && esColumnFieldInfo.getNestedPaths().size() == 1;
    }

    private static boolean isDoubleNestedWithoutHighlight(ESColumnFieldInfo esColumnFieldInfo) {
        return !esColumnFieldInfo.getColumn().highlight() && esColumnFieldInfo.getNestedPaths().size() == 2;
    }

    /**
     * HIGH maps to 2.0, NORMAL to 1.0, and every other SearchBoost constant falls to the default
     * 0.2.
     */
    private static float toFloatBoost(SearchBoost boost) {
        switch (boost) {
            case HIGH: return HIGH_BOOST;
            case NORMAL: return MEDIUM_BOOST;
            default: return LOW_BOOST;
        }
    }

    private static boolean shouldHighlight(ESColumn esColumn) {
        return esColumn.highlight() || esColumn.boost() == SearchBoost.HIGH;
    }

    @Data
    @AllArgsConstructor
    private static class ESColumnFieldInfo {
        /**
         * Full dotted path from the root class, e.g. msgs.parts.text, used as the Elasticsearch
         * field name.
         */
        String fieldPath;
        /**
         * Nested path of each enclosing nested level, outermost first, each built on the previous
         * one, e.g. [msgs, msgs.parts]; empty for top-level columns.
         */
        List<String> nestedPaths;
        ESColumn column;
        ESColumn.Type type;

        /**
         * Derived from the annotation on each call rather than stored, so it always matches the
         * column's SearchBoost.
         */
        public Float getBoost() {
            return toFloatBoost(column.boost());
        }
    }

    /**
     * Builds the multi_match field list with one entry per annotated column, in column order.
     */
    public static List<String> getNoNestedBoostFields(List<ESColumnFieldInfo> esColumnFieldInfoList) {
        List<String> boostFields = new ArrayList<>();
        for (ESColumnFieldInfo field : esColumnFieldInfoList) {
            if (field.getColumn() == null) {
                continue;
            }
            boostFields.add(getFieldQueryDSL(field));
        }
        return boostFields;
    }
    private static String getFieldQueryDSL(ESColumnFieldInfo esColumnFieldInfo) {
        ESColumn esColumn = esColumnFieldInfo.getColumn();
        // Non-TEXT columns are listed without a boost suffix, so multi_match gives them its
        // default field weight of 1.
        if (esColumn.type() != ESColumn.Type.TEXT) {
            return esColumnFieldInfo.getFieldPath();
        }
        // Produces path^boost using Float's string form, e.g. title^2.0 or summary^0.2.
        return String.format("%s^%s", esColumnFieldInfo.getFieldPath(), toFloatBoost(esColumn.boost()));
    }

    /**
     * Depth-first walk that adds a record to out for each TEXT column reachable from clazz.
     * currentPath builds up the dotted field path and nestedPathsSoFar holds the enclosing nested
     * paths.
     */
    private static void walk(Class<?> clazz, String currentPath, List<String> nestedPathsSoFar, List<ESColumnFieldInfo> out) {
        for (Field f : getAllFields(clazz)) {
            // Fields without the annotation are ignored, whatever their kind.
            ESColumn col = f.getAnnotation(ESColumn.class);
            if (col == null) {
                continue;
            }
            String fieldName = f.getName();
            // Root-level fields get their bare name and deeper ones the parent path plus a dot,
            // e.g. msgs.parts.
            String fieldPath = currentPath.isEmpty() ? fieldName : currentPath + "." + fieldName;
            // KEYWORD columns get no clause in any of these text queries.
            if (col.type() == ESColumn.Type.KEYWORD) {
                continue;
            }
            if (col.type() == ESColumn.Type.NESTED) {
                // Prefers the element type of a List field. For any other field, such as a single
                // nested object, the declared field class is walked instead.
                Class<?> nestedClass = getNestedGenericType(f);
                if (nestedClass == null) {
                    nestedClass = f.getType();
                }
                // Each nested branch gets its own copy of the path list, so sibling nested fields
                // never see each other's paths.
                List<String> nextNestedPaths = new ArrayList<>(nestedPathsSoFar);
                // Each nested path builds on the nearest enclosing nested path, not on
                // currentPath. Both agree because recursion only happens through NESTED columns:
                // msgs then parts gives msgs.parts.
                String lastPrefix = nestedPathsSoFar.isEmpty() ? "" : nestedPathsSoFar.get(nestedPathsSoFar.size() - 1);
                String thisNestedPath = lastPrefix.isEmpty() ? fieldName : lastPrefix + "." + fieldName;
                nextNestedPaths.add(thisNestedPath);
                walk(nestedClass, fieldPath, nextNestedPaths, out);
            } else if (col.type() == ESColumn.Type.TEXT) {
                // The record stores its own copy of the nested path list. Columns of any type
                // other than the three handled here are skipped.
                out.add(new ESColumnFieldInfo(fieldPath, new ArrayList<>(nestedPathsSoFar), col, ESColumn.Type.TEXT));
            }
        }
    }

    /**
     * Collects the declared fields of the class and of each superclass below Object, subclass
     * fields first. The loop also stops at null, which is the superclass reported for interfaces
     * and primitives.
     */
    private static List<Field> getAllFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            fields.addAll(Arrays.asList(c.getDeclaredFields()));
        }
        return fields;
    }

    /**
     * Returns the element class of a List-typed field, e.g. Part for List<Part>, or the raw class
     * for List<Map<String, X>>. Returns null for non-generic fields, for generics that are not
     * Lists such as Set<Part>, and for wildcard or type-variable elements.
     */
    private static Class<?> getNestedGenericType(Field field) {
        try {
            Type gt = field.getGenericType();
            if (!(gt instanceof ParameterizedType)) return null;
            ParameterizedType p = (ParameterizedType) gt;
            Type raw = p.getRawType();
            if (!(raw instanceof Class<?>) || !List.class.isAssignableFrom((Class<?>) raw)) return null;
            Type arg = p.getActualTypeArguments()[0];
            if (arg instanceof Class<?>) return (Class<?>) arg;
            if (arg instanceof ParameterizedType) {
                Type rawArg = ((ParameterizedType) arg).getRawType();
                if (rawArg instanceof Class<?>) return (Class<?>) rawArg;
            }
        } catch (Exception ignore) {
        }
        // Also reached after any reflection error that the catch swallows; walk then falls back to
        // the declared field type.
        return null;
    }

    /**
     * Static factories that shape single clauses from plain strings and boosts, with no knowledge
     * of the annotations.
     */
    static class QueryBuilder {
        /**
         * field must be the full dotted path, e.g. msgs.body under path msgs.
         */
        static Query buildNestedMatch(String path, String field, String value, Float boost) {
            return Query.of(q -> q.nested(n -> n
                    .path(path)
                    .query(nq -> nq.match(m -> m
                            .field(field)
                            .query(value)
                            .boost(boost)
                    ))
            ));
        }

        /**
         * Two nested levels: the outer path, then outerPath.innerPath. field is again the full
         * path, e.g. msgs.parts.text.
         */
        static Query buildDoubleNestedMatch(String outerPath, String innerPath, String field, String value, Float boost) {
            return Query.of(q -> q.nested(n -> n
                    .path(outerPath)
                    .query(q2 -> q2.nested(n2 -> n2
                            .path(outerPath + "." + innerPath)
                            .query(q3 -> q3.match(m -> m
                                    .field(field)
                                    .query(value)
                                    .boost(boost)
                            ))
                    ))
            ));
        }

        /**
         * Each term becomes a match boosted by its weight times fieldBoost, so weight 2 on a HIGH
         * column gives 4.0. The named inner_hits sit on the outer nested clause and ask for field
         * to be highlighted inside em tags.
         */
        static Query buildDoubleNestedHighlightQuery(String outerPath, String innerPath, String field, String innerHitName, List<WeightedTerm> terms, Float fieldBoost) {
            return Query.of(q -> q.nested(n -> n
                            .path(outerPath)
                            .query(q2 -> q2.nested(n2 -> n2
                                    .path(outerPath + "." + innerPath)
                                    .query(q3 -> q3.bool(b -> b.should(
                                            terms.stream().map(term -> Query.of(q4 -> q4.match(m -> m
                                                    .field(field)
                                                    .query(term.getTerm())
                                                    .boost(term.getWeight() * fieldBoost)
                                            ))).collect(Collectors.toList())
                                    )))
                            ))
                            .innerHits(ih -> ih
                                    .name(innerHitName)
                                    .highlight(h -> h
                                            .fields(field, hf -> hf
                                                    .preTags("<em>")
                                                    .postTags("</em>")
                                            )
                                    )
                            )
            ));
        }

        /**
         * Single-level version: one nested query on path whose bool ORs a boosted match per term,
         * with named inner hits that highlight field inside em tags.
         */
        static Query buildNestedHighlightQuery(String path, String field, String innerHitName, List<WeightedTerm> terms, Float fieldBoost) {
            return Query.of(q -> q.nested(n -> n
                            .path(path)
                            .query(nq -> nq.bool(b -> b.should(
                                    terms.stream().map(term -> Query.of(q2 -> q2.match(m -> m
                                            .field(field)
                                            .query(term.getTerm())
                                            .boost(term.getWeight() * fieldBoost)
                                    ))).collect(Collectors.toList())
                            )))
                            .innerHits(ih -> ih
                                    .name(innerHitName)
                                    .highlight(h -> h
                                            .fields(field, hf -> hf
                                                    .preTags("<em>")
                                                    .postTags("</em>")
                                            )
                                    )
                            )
            ));
        }


        /**
         * boost scales the whole clause, while per-field boosts come from the ^ suffixes in
         * fields.
         */
        static Query buildMultiMatchQuery(String query, Float boost, List<String> fields) {
            return Query.of(q -> q.multiMatch(m -> m
                    .query(query)
                    .fields(fields)
                    .boost(boost)
            ));
        }

        /**
         * Matches keyword against several fields of the inner nested level, all with the same
         * boost. Each field is given relative to that level and prefixed here with
         * outerPath.innerPath. Inner hits are named outerPath_innerPath, e.g. msgs_parts.
         */
        static Query buildDoubleNestedMatchWithOuterInnerHits(String outerPath, String innerPath,
                                                              List<String> fields, String keyword,  Float boost) {

            return Query.of(q -> q.nested(n -> n
                    .path(outerPath)
                    .query(q2 -> q2.nested(n2 -> n2
                            .path(outerPath + "." + innerPath)
                            .query(q3 -> q3.bool(b -> b.should(
                                    fields.stream()
                                            .map(f -> MatchQuery.of(m -> m
                                                  .field(outerPath + "." + innerPath + "." + f)
                                                  .query(keyword)
                                                  .boost(boost)
                                            )._toQuery())
                                            .collect(Collectors.toList())
                            )))
                    ))
                    .innerHits(ih -> ih
                            .name(outerPath + "_" + innerPath)
                            .highlight(hb -> {
                                // Adds a highlight entry for each field under its full path, with
                                // the same em tags.
                                fields.forEach(f -> hb.fields(outerPath + "." + innerPath + "." + f, hf -> hf
                                        .preTags("<em>")
                                        .postTags("</em>")
                                ));
                                // The highlight builder function has to return the builder it was
                                // given.
                                return hb;
                            })
                    )
            ));
        }
    }
}
