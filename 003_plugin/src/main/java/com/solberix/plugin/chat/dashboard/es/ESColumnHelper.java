/*
 * Builds Elasticsearch index mappings and weighted search field lists by reading ESColumn
 * annotations through reflection. generateTypeMapping walks the fields of a class and all its
 * superclasses. It turns each annotated field into a keyword, text or nested property keyed by the
 * field name, and recurses into the element class of nested fields. Text analyzers are chosen from
 * the default conversation language at the moment of the call. getTextBoostFields reads the same
 * annotations to produce field^weight strings for queries.
 */
package com.solberix.plugin.chat.dashboard.es;

import co.elastic.clients.elasticsearch._types.mapping.KeywordProperty;
import co.elastic.clients.elasticsearch._types.mapping.NestedProperty;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch._types.mapping.TextProperty;
import co.elastic.clients.elasticsearch._types.mapping.TypeMapping;

import com.solberix.plugin.chat.dashboard.es.search.SearchBoost;
import com.solberix.plugin.conversation.i18n.config.ConversationLanguageConfig;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ESColumnHelper {

    /**
     * These weights go into the field^weight strings. MEDIUM_BOOST covers NORMAL and any tier
     * other than HIGH or LOW.
     */
    public static final Float HIGH_BOOST = 5.0f;

    public static final Float MEDIUM_BOOST = 2.0f;

    public static final Float LOW_BOOST = 1.0f;

    /**
     * Unannotated fields are skipped. getAllFields lists subclass fields before superclass fields,
     * and HashMap.put overwrites, so a superclass field with the same name replaces the subclass
     * entry.
     */
    public static TypeMapping generateTypeMapping(Class<?> clazz) {

        TypeMapping.Builder typeMappingBuilder = new TypeMapping.Builder();
        Map<String, Property> propertiesMap = new HashMap<>();

        for (Field field : getAllFields(clazz)) {
            if (!field.isAnnotationPresent(ESColumn.class)) {
                continue;
            }

            ESColumn esColumn = field.getAnnotation(ESColumn.class);
            Property property = null;
            switch (esColumn.type()) {
                case KEYWORD:
                    property = buildKeywordProperty();
                    break;

                case TEXT:
                    property = buildTextProperty(esColumn);
                    break;

                case NESTED:
                    property = buildNestedProperty(field, esColumn);
                    break;

                default:
                    break;
            }

            if (property != null) {
                propertiesMap.put(field.getName(), property);
            }
        }

        typeMappingBuilder.properties(propertiesMap);
        return typeMappingBuilder.build();
    }

    /**
     * Only TEXT fields are listed, so keyword and nested fields are left out. For example, a field
     * title with boost HIGH gives "title^5.0", since the Float 5.0f formats as 5.0.
     */
    public static List<String> getTextBoostFields(Class<?> clazz){
        List<String> boostFields = new ArrayList<>();
        for (Field field : getAllFields(clazz)) {
            if (!field.isAnnotationPresent(ESColumn.class)) {
                continue;
            }

            ESColumn esColumn = field.getAnnotation(ESColumn.class);
            if (esColumn.type() != ESColumn.Type.TEXT) {
                continue;
            }

            if (esColumn.boost() == SearchBoost.HIGH) {
                boostFields.add(String.format("%s^%s", field.getName(), HIGH_BOOST));
            } else if (esColumn.boost() == SearchBoost.LOW) {
                boostFields.add(String.format("%s^%s", field.getName(), LOW_BOOST));
            } else {
                boostFields.add(String.format("%s^%s", field.getName(), MEDIUM_BOOST));
            }
        }

        return boostFields;
    }

    private static Property buildKeywordProperty() {
        KeywordProperty keywordProp = new KeywordProperty.Builder()
                .build();

        return new Property.Builder()
                .keyword(keywordProp)
                .build();
    }

    /**
     * The analyzer is set only when the chosen name is non-empty. An empty name leaves the field
     * on the index's default analyzer.
     */
    private static Property buildTextProperty(ESColumn esColumn) {

        TextProperty.Builder textBuilder = new TextProperty.Builder();
        String indexAnalyzer = getIndexAnalyzer(esColumn);

        if (!indexAnalyzer.isEmpty()) {
            textBuilder.analyzer(indexAnalyzer);
        }

        TextProperty textProp = textBuilder.build();

        return new Property.Builder()
                .text(textProp)
                .build();

    }

    /**
     * The element class decides the result. A field such as List<String> becomes a text property,
     * not a nested one, with a keyword subfield named "keyword". Unlike buildTextProperty, this
     * branch sets the analyzer even when the name is empty. Any other resolved class becomes a
     * nested property that holds that class's own annotated fields.
     */
    private static Property buildNestedProperty(Field field, ESColumn esColumn) {

        NestedProperty.Builder nestedBuilder = new NestedProperty.Builder();
        Class<?> nestedClass = getNestedClass(field);

        if (nestedClass != null) {

            TypeMapping nestedMapping = generateTypeMapping(nestedClass);

            if (nestedClass.equals(String.class)) {

                TextProperty.Builder textBuilder = new TextProperty.Builder();
                Map<String, Property> properties = new HashMap<>();
                KeywordProperty keywordProperty = new KeywordProperty.Builder().build();
                Property property = new Property.Builder().keyword(keywordProperty).build();
                properties.put("keyword", property);

                return new Property.Builder()
                        .text(textBuilder.analyzer(getIndexAnalyzer(esColumn)).fields(properties).build())
                        .build();

            } else {
                nestedBuilder.properties(nestedMapping.properties());
            }
        }

        NestedProperty nestedProp = nestedBuilder.build();

        return new Property.Builder()
                .nested(nestedProp)
                .build();
    }

    /**
     * Returns the raw class of the first type argument. For example, List<String> gives String and
     * List<Map<String, X>> gives Map. A field with no type arguments gives its declared type.
     */
    private static Class<?> getNestedClass(Field field) {
        Type genericType = field.getGenericType();
        if (genericType instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) genericType;
            Type[] actualTypeArguments = pt.getActualTypeArguments();
            if (actualTypeArguments.length > 0) {
                Type firstType = actualTypeArguments[0];
                if (firstType instanceof ParameterizedType) {
                    ParameterizedType nestedPt = (ParameterizedType) firstType;
                    return (Class<?>) nestedPt.getRawType();
                } else if (firstType instanceof Class<?>) {
                    return (Class<?>) firstType;
                }
            }
        }
        return field.getType();
    }

    /**
     * Collects the fields declared by the class, including private and static ones, and then those
     * of each superclass in turn.
     */
    private static List<Field> getAllFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>(Arrays.asList(clazz.getDeclaredFields()));
        Class<?> superClass = clazz.getSuperclass();
        if (superClass != null) {
            fields.addAll(getAllFields(superClass));
        }
        return fields;
    }

    /**
     * The language is read on every call, so a mapping follows the setting in force when it is
     * built. The tag zh-CN selects the Chinese analyzer and en-US the English one. Any other tag,
     * including plain en, falls back to the Chinese analyzer.
     */
    private static String getIndexAnalyzer(ESColumn esColumn) {
        Locale locale = Locale.forLanguageTag(ConversationLanguageConfig.getInstance().getDefaultLanguage());
        if (Locale.CHINA.equals(locale)) {
            return esColumn.cnAnalyzer();
        } else if (Locale.US.equals(locale)) {
            return esColumn.enAnalyzer();
        }
        return esColumn.cnAnalyzer();
    }
}
