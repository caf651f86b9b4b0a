/*
 * Saves and loads benchmark BIResult JSON objects, one entry per name, under the benchmark
 * biresult directory. Both persist and get run normalizeBIResult, so a "mapConfig" member becomes
 * "map" whether the object comes from a caller or from storage. Reads turn a missing entry or a
 * parse failure into an empty Optional, while write failures reach the caller as a
 * RuntimeException.
 */
package com.solberix.plugin.conversation.persist;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.exception.PersistObjectException;
import com.solberix.plugin.conversation.util.HistoryObjectMapper;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.utils.ResourceIOUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 评测BI结果持久化管理类
 * 用于持久化评测运行时和已经完成运行的BIResult
 */
public class BenchmarkBIResultPersistence extends AbstractConversationObjectPersistence<JSONObject> {

    private static final String BI_RESULT_FILE_PATH = "assets/ai/conversation/benchmark/biresult";

    /**
     * 持久化BIResult
     * 不检测key，直接覆盖写入
     *
     * @param object BIResult的JSON对象
     * @param name   文件名称（key）
     */
    @Override
    public void persist(JSONObject object, String name) {
        try {
            // 转换map config字段（mapConfig -> map）
            if (object != null) {
                // The object is normalized in place, so the caller's instance changes as well. A
                // null object skips this step and goes to the mapper as it is.
                normalizeBIResult(object);
            }

            String serializedBIResult = HistoryObjectMapper.writeValueAsString(object);
            // 直接覆盖写入，不检测key是否存在
            boolean success = ResourceIOUtils.tryWrite(getFilePath(name), serializedBIResult);
            if (!success) {
                // This exception is raised inside the try block, so the catch below wraps it.
                // Callers see a RuntimeException whose cause is the PersistObjectException;
                // serialization errors are wrapped the same way.
                throw new PersistObjectException("Failed to persist benchmark biresult: " + name);
            }
        } catch (Exception e) {
            throw new RuntimeException("Error persisting benchmark biresult", e);
        }
    }

    @Override
    public String getPersistPath() {
        return BI_RESULT_FILE_PATH;
    }

    @Override
    public void delete(String name) {
        ResourceIOUtils.delete(getFilePath(name));
    }

    @Override
    public Optional<JSONObject> get(String name) {
        // The existence check lets a missing entry return empty without attempting a read.
        if (!exist(name)) {
            return Optional.empty();
        }
        try {
            byte[] bytes = ResourceIOUtils.readBytes(getFilePath(name));
            JSONObject result = JSONObject.parseObject(new String(bytes));
            // 应用map config转换
            if (result != null) {
                normalizeBIResult(result);
            }
            return Optional.ofNullable(result);
        } catch (Exception e) {
            // Read and parse errors are dropped without logging and reported as absent, so a
            // corrupt file looks the same as a missing one.
            return Optional.empty();
        }
    }

    @Override
    public boolean exist(String name) {
        return ResourceIOUtils.exist(getFilePath(name));
    }

    @Override
    public Set<String> currentPersistedObjects() {
        // If the directory was never created, this returns an empty set instead of listing it.
        if (!ResourceIOUtils.exist(BI_RESULT_FILE_PATH)) {
            return Collections.emptySet();
        }
        return Arrays.stream(ResourceIOUtils.listEntry(BI_RESULT_FILE_PATH))
                .map(FineFileEntry::getName)
                .collect(Collectors.toSet());
    }

    /**
     * 转换map config字段（mapConfig -> map）
     */
    public void normalizeBIResult(JSONObject result) {
        if (result == null) {
            return;
        }

        // Example: {"mapConfig":{"a":1},"x":2} becomes {"x":2,"map":{"a":1}}. An existing "map"
        // member is replaced by put. A result with no "mapConfig" is left unchanged.
        JSONObject mapConfig = result.getJSONObject("mapConfig");
        if (mapConfig != null) {
            result.remove("mapConfig");
            result.put("map", mapConfig);
        }
    }
}
