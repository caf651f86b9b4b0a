/*
 * Annotation that marks fields for ESColumnHelper to map into an Elasticsearch index. It chooses
 * the mapping type, the Chinese or English index analyzer, the search boost tier and a highlight
 * flag.
 */
package com.solberix.plugin.chat.dashboard.es;

import com.solberix.plugin.chat.dashboard.es.search.SearchBoost;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is needed because ESColumnHelper reads this annotation by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ESColumn {

    Type type() default Type.TEXT;

    String cnAnalyzer() default "ai_des_analyzer";

    String enAnalyzer() default "english_analyzer";

    String searchAnalyzer() default "ai_search_analyzer";

    SearchBoost boost() default SearchBoost.NORMAL;

    boolean highlight() default false;

    /**
     * Each constant carries the mapping type name that Elasticsearch expects.
     */
    enum Type {
        TEXT("text"),
        NESTED("nested"),
        KEYWORD("keyword");

        private final String type;

        Type(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
