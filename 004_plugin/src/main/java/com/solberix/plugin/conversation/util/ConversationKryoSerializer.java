/*
 * Converts objects to and from bytes with pooled Kryo instances, writing the class with each
 * object so reading needs no target type. Both directions pass their input and their result to the
 * memory manager's restrictive check, before and after the conversion.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryManager;
import com.fr.third.esotericsoftware.kryo.Kryo;
import com.fr.third.esotericsoftware.kryo.io.Input;
import com.fr.third.esotericsoftware.kryo.io.Output;
import com.fr.third.esotericsoftware.kryo.pool.KryoFactory;
import com.fr.third.esotericsoftware.kryo.pool.KryoPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.function.Function;

public class ConversationKryoSerializer {
    /**
     * Resolved once when the class initialises, so the conversation context must be able to supply
     * it by then.
     */
    private static final ConversationMemoryManager memoryManager = ConversationContext.getBean(ConversationMemoryManager.class);

    /**
     * Registration is off so any class can be written without prior registration, and classes
     * resolve through the plugin's own loader.
     */
    private static final KryoFactory kryoFactory = () -> {
        Kryo kryo = new Kryo();
        kryo.setClassLoader(ConversationKryoSerializer.class.getClassLoader());
        kryo.setRegistrationRequired(false);
        return kryo;
    };

    /**
     * Soft references let idle pooled instances be reclaimed under memory pressure.
     */
    private static final KryoPool kryoPool = new KryoPool.Builder(kryoFactory)
            .softReferences()
            .build();

    public static byte[] serialize(Object obj) {
        return serializeWithMemoryCheck(obj, (object) -> {
            Kryo kryo = kryoPool.borrow();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            Output output = new Output(byteArrayOutputStream);
            kryo.writeClassAndObject(output, obj);
            output.close();
            kryoPool.release(kryo);
            return byteArrayOutputStream.toByteArray();
        });
    }

    /**
     * The result is cast unchecked to the caller's type, so a mismatch surfaces as a
     * ClassCastException where the value is used.
     */
    public static <T> T deserialize(byte[] bytes) {
        return deserializeWithMemoryCheck(bytes, (bytes2) -> {
            Kryo kryo = kryoPool.borrow();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes2);
            Input input = new Input(byteArrayInputStream);
            input.close();
            T obj = (T) kryo.readClassAndObject(input);
            kryoPool.release(kryo);
            return obj;
        });
    }

    public static byte[] serializeWithMemoryCheck(Object obj, Function<Object, byte[]> function) {
        memoryManager.restrictive(obj);
        byte[] result = function.apply(obj);
        memoryManager.restrictive(result);
        return result;
    }

    private static <T> T deserializeWithMemoryCheck(byte[] bytes, Function<byte[], T> function) {
        memoryManager.restrictive(bytes);
        T result = function.apply(bytes);
        memoryManager.restrictive(result);
        return result;
    }
}
