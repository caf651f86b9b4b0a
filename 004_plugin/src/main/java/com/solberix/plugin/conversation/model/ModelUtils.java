/*
 * Builds one shared Jackson ObjectMapper when the class loads, and offers a helper that parses
 * JSON strings with it. The mapper ignores unknown properties and supports Kotlin classes. It
 * registers each class that ConversationClassesScanner returns for ConversationModel and Model
 * under every name its Model annotation lists, and it also registers NumberValue. A setup failure
 * is logged and rethrown, so class initialization fails and any later use of the class errors out.
 */
package com.solberix.plugin.conversation.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.module.kotlin.KotlinModule;
import com.solberix.foundation.api.bean.value.number.NumberValue;
import com.solberix.plugin.conversation.util.ConversationClassesScanner;
import com.fr.log.FineLoggerFactory;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

public class ModelUtils {

    public static ObjectMapper mapper;

    static {
        try {
            KotlinModule kotlinModule = new KotlinModule.Builder().build();
            mapper = JsonMapper.builder()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).addModule(kotlinModule)
                    .build();
            Set<Class<?>> models = ConversationClassesScanner.getClassesWithAnnotation(ConversationModel.class, Model.class);
            configSubTypes(models);
            mapper.registerSubtypes(NumberValue.class);
        } catch (Exception e){
            FineLoggerFactory.getLogger().error("init ModelUtils error",e);
            throw new RuntimeException(e);
        }
    }

    public static<T> T readMapperValue(String requestBody, Class<T> beanClass) {
        try {
            return mapper.readValue(requestBody, beanClass);
        } catch (JsonProcessingException e) {
            // Parse failures reach the caller as an unchecked RuntimeException that wraps the
            // Jackson exception.
            throw new RuntimeException(e);
        }
    }

    private static void configSubTypes(Set<Class<?>> models) {
        models.forEach(model -> {
            Model annotation = model.getAnnotation(Model.class);
            // A class with no annotation is skipped. A class whose annotation lists {"a", "b"} is
            // registered twice, once under each name.
            Optional.ofNullable(annotation).ifPresent(e ->
                    Arrays.stream(e.value()).forEach(
                            name -> mapper.registerSubtypes(new NamedType(model, name))));
        });
    }


}
