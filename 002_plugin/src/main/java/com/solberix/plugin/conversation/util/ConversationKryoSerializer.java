/*
 * Turns objects into Kryo bytes and back, and passes both the input and the output of each
 * direction to the memory manager's restrictive check. Kryo instances come from a shared pool:
 * each call borrows one, uses it for a single write or read, and returns it. Class information is
 * written with each object, so deserialize takes no type argument and casts to whatever the caller
 * expects.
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

/**
 * 带内存检测和限制的序列化工具类
 */
public class ConversationKryoSerializer {

    private static final ConversationMemoryManager memoryManager = ConversationContext.getBean(ConversationMemoryManager.class);

    /**
     * Each new Kryo resolves class names with this class's loader and accepts unregistered
     * classes, so any type that this loader can reach can be written or read.
     */
    private static final KryoFactory kryoFactory =
            (KryoFactory) () -> {
                Kryo kryo = new Kryo();
                kryo.setClassLoader(ConversationKryoSerializer.class.getClassLoader());
                kryo.setRegistrationRequired(false);
                return kryo;
            };

    /**
     * Soft references let the garbage collector drop idle pooled Kryo instances under memory
     * pressure; the pool builds new ones through the factory when needed.
     */
    private static final KryoPool kryoPool =
            new KryoPool.Builder(kryoFactory).softReferences().build();

    public static byte[] serialize(Object obj) {
        // 序列化前估算对象大小是否超出最大限制
        return serializeWithMemoryCheck(obj, object -> {
            Kryo kryo = kryoPool.borrow();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            Output output = new Output(byteArrayOutputStream);
            kryo.writeClassAndObject(output, obj);
            output.close();
            kryoPool.release(kryo);
            return byteArrayOutputStream.toByteArray();
        });
    }

    public static <T> T deserialize(byte[] bs) {
        // 反序列化前估算对象大小是否超出最大限制
        return deserializeWithMemoryCheck(bs, bytes -> {
            Kryo kryo = kryoPool.borrow();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            Input input = new Input(byteArrayInputStream);
            input.close();
            // The cast is unchecked, so a type mismatch shows up as a ClassCastException where the
            // caller assigns the result.
            T result = (T) kryo.readClassAndObject(input);
            kryoPool.release(kryo);
            return result;
        });
    }

    /**
     * Public so callers can supply their own byte-producing function; the object is checked before
     * the function runs and the bytes after it.
     */
    public static byte[] serializeWithMemoryCheck(Object obj, Function<Object, byte[]> function) {
        // 序列化前估算对象大小是否超出最大限制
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
