/*
 * Holds one Jackson mapper shared by all helpers, built once at class load, and helpers that read
 * JSON into beans and write lists out. Loading makes the mapper ignore unknown JSON fields and
 * adds Kotlin support. It also registers each scanned class under every name in its @Model
 * annotation, plus NumberValue, so models can be resolved by subtype name. The helpers wrap
 * Jackson's checked exception in RuntimeException.
 */
package com.solberix.plugin.conversation.model;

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

    /**
     * Assigned only in the static block, which runs before any helper can be called.
     */
    public static ObjectMapper mapper;

    static {
        // 仅第一次加载时触发一次
        try {
            KotlinModule kotlinModule = new KotlinModule.Builder().build();
            JsonMapper.Builder builder = JsonMapper.builder();
            builder.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            builder.addModule(kotlinModule);
            mapper = builder.build();
            Set<Class<?>> classesWithAnnotation = ConversationClassesScanner.getClassesWithAnnotation(ConversationModel.class, Model.class);
            // Must come after the mapper is built because configSubTypes registers into it.
            configSubTypes(classesWithAnnotation);
            // 注册第三方类
            mapper.registerSubtypes(NumberValue.class);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("init ModelUtils error", e);
            // Throwing from a static initializer fails this load with ExceptionInInitializerError
            // and leaves the class unusable afterwards.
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

    public static String writeList(Object object, Class<?> clazz) {
        JavaType listType = null;
        try {
            // Erasure hides a List's element type at runtime, so List<clazz> is built here so that
            // each element is serialized as clazz.
            listType = mapper.getTypeFactory().constructCollectionType(List.class, clazz);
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
            // A scanned class without @Model gives null and is skipped; @Model({"A","B"}) yields
            // two registrations, so either name maps to the class.
            Optional.ofNullable(model).ifPresent(m -> {
                Arrays.stream(m.value()).forEach(name -> {
                    mapper.registerSubtypes(new NamedType(type, name));
                });
            });
        });
    }
}
