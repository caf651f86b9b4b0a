/*
 * Holds one shared Jackson mapper, built once in the static initializer, that turns JSON into
 * model objects and back. Setup ignores unknown JSON properties, adds Kotlin support and registers
 * each scanned class carrying Model under every name it lists, so a modelType value selects the
 * concrete class. The read methods and writeList all use this mapper and rethrow JSON errors as
 * unchecked exceptions.
 */
package com.solberix.plugin.ai.base.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.module.kotlin.KotlinModule;
import com.solberix.foundation.api.bean.value.number.NumberValue;
import com.solberix.plugin.conversation.util.ConversationClassesScanner;
import com.fr.log.FineLoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class ModelUtils {

    public static ObjectMapper mapper;

    static {
        try {
            KotlinModule kotlinModule = new KotlinModule
                    .Builder()
                    .build();
            mapper = JsonMapper.builder()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .addModule(kotlinModule).build();
            // Must run after mapper is assigned, because configSubTypes registers on that static
            // field.
            configSubTypes(ConversationClassesScanner.getClassesWithAnnotation(ConversationModel.class,
                    Model.class));
            mapper.registerSubtypes(NumberValue.class);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("init ModelUtils error", e);
            // A throw here fails class initialization, so later uses of ModelUtils fail rather
            // than run with a half-built mapper.
            throw new RuntimeException(e);
        }

    }

    public static <T> T readMapperValue(String requestBody, Class<T> beanClass) {
        try {
            return mapper.readValue(requestBody, beanClass);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The list type makes clazz each element's declared type, so for AiModel every element is
     * written with its modelType name.
     */
    public static String writeList(Object object, Class<?> clazz) {
        try {
            JavaType listType = mapper.getTypeFactory().constructCollectionType(List.class, clazz);
            return mapper.writerFor(listType).writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T read(String json, Class<T> tClass) {
        try {
            return mapper.readValue(json, tClass);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }


    private static void configSubTypes(Set<Class<?>> types) {
        types.forEach(type -> {
            Model model = type.getAnnotation(Model.class);
            // Classes without Model are skipped; a class listing several names is registered once
            // per name.
            Optional.ofNullable(model).ifPresent(m -> {
                Arrays.stream(m.value()).forEach(name -> {
                    mapper.registerSubtypes(new NamedType(type, name));
                });
            });
        });
    }
}
