package com.solberix.plugin.conversation.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.module.kotlin.KotlinModule;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.foundation.api.bean.value.number.NumberValue;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.List;

/**
 * The JSON mapper of the conversation module: requests to and responses from the AI server,
 * intentions, sentences and configs kept as text. Unknown properties are ignored, and the model
 * classes of both model packages are registered under their {@code @Model} names so that
 * polymorphic models read back to their classes. The platform's widget beans carry the host's own
 * Jackson type info (their type code, each chart attribute's kind), so the host's mapper writes and
 * reads them. Jackson errors are rethrown unchecked.
 */
public class ConversationMapper {

    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .addModule(new KotlinModule.Builder().build())
            .build();

    private static final com.fr.third.fasterxml.jackson.databind.ObjectMapper HOST_MAPPER =
            new com.fr.third.fasterxml.jackson.databind.ObjectMapper()
                    .configure(com.fr.third.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    static {
        registerModels(com.solberix.plugin.ai.base.model.ConversationModel.class,
                com.solberix.plugin.ai.base.model.Model.class);
        registerModels(com.solberix.plugin.conversation.model.ConversationModel.class,
                com.solberix.plugin.conversation.model.Model.class);
        MAPPER.registerSubtypes(NumberValue.class);
        MAPPER.registerModule(new SimpleModule()
                .addSerializer(WidgetBean.class, new JsonSerializer<WidgetBean>() {
                    @Override
                    public void serialize(WidgetBean value, JsonGenerator generator, SerializerProvider provider) throws IOException {
                        generator.writeRawValue(HOST_MAPPER.writeValueAsString(value));
                    }
                })
                .addDeserializer(WidgetBean.class, new JsonDeserializer<WidgetBean>() {
                    @Override
                    public WidgetBean deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                        return HOST_MAPPER.readValue(context.readTree(parser).toString(), WidgetBean.class);
                    }
                }));
    }

    private ConversationMapper() {
    }

    private static void registerModels(Class<?> base, Class<? extends Annotation> annotation) {
        for (Class<?> type : ConversationClassesScanner.getClassesWithAnnotation(base, annotation)) {
            String[] names = annotation == com.solberix.plugin.ai.base.model.Model.class
                    ? type.getAnnotation(com.solberix.plugin.ai.base.model.Model.class).value()
                    : type.getAnnotation(com.solberix.plugin.conversation.model.Model.class).value();
            for (String name : names) {
                MAPPER.registerSubtypes(new NamedType(type, name));
            }
        }
    }

    public static String write(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the list with the element type given, so the element's type info is kept.
     */
    public static String writeList(Object list, Class<?> elementClass) {
        try {
            JavaType listType = MAPPER.getTypeFactory().constructCollectionType(List.class, elementClass);
            return MAPPER.writerFor(listType).writeValueAsString(list);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T read(String json, Class<T> valueClass) {
        try {
            return MAPPER.readValue(json, valueClass);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads a value of the given reflected type, such as a parameterized list type.
     */
    public static <T> T read(String json, java.lang.reflect.Type type) {
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructType(type));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T readList(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static JsonNode readTree(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
