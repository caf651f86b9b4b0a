/*
 * Stores benchmark configs and benchmark runs on the resource store. Each config is one JSON file
 * named by its id under configs, and each run is a directory under runs that holds a meta.json.
 * Loaders scan these directories, skip entries that fail to read and sort newest first; paging and
 * filtering happen in memory on the full run list. Every persist and delete ends by rebuilding
 * index.json from a fresh scan of both directories. A failed tryWrite is logged rather than
 * thrown.
 */
package com.solberix.plugin.conversation.persist;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.ai.base.model.ModelUtils;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkConfigDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkRunDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkRunHistoryDTO;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.HistoryObjectMapper;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * 评测持久化管理类
 * 提供评测配置和运行历史的文件持久化
 */
public class BenchmarkPersistence {

    /**
     * Layout under BASE_PATH: configs/<id>.json, runs/<runId>/meta.json and index.json. The three
     * paths below are built from it, so changing the base moves all of them.
     */
    private static final String BASE_PATH = "assets/ai/conversation/benchmark";
    private static final String CONFIGS_PATH = BASE_PATH + "/configs";
    private static final String RUNS_PATH = BASE_PATH + "/runs";
    private static final String INDEX_FILE = BASE_PATH + "/index.json";

    // ==================== 配置管理 ====================

    /**
     * 保存评测配置
     *
     * @param config 评测配置
     */
    public void persistConfig(BenchmarkConfigDTO config) {
        // Makes sure the configs directory exists before the file is written into it.
        ensureDirectoryExists(CONFIGS_PATH);
        // The id becomes the file name, so two configs with the same id map to the same path.
        String filePath = getConfigFilePath(config.getId());
        // The config is written with fastjson2 and read back through ConversationMapper, so the
        // field names must agree between the two for a round trip to work.
        String json = JSONObject.toJSONString(config);
        boolean success = ResourceIOUtils.tryWrite(filePath, json);
        if (!success) {
            FineLoggerFactory.getLogger().error("Failed to persist benchmark config: " + config.getId());
        }
        // The index is rebuilt even when the write failed, so it reflects what is actually on
        // disk.
        updateIndex();
    }

    /**
     * 加载所有评测配置
     *
     * @return 评测配置列表，按更新时间倒序
     */
    public List<BenchmarkConfigDTO> loadConfigs() {
        List<BenchmarkConfigDTO> configs = new ArrayList<>();
        // A missing configs directory means nothing has been saved yet, and the result is an empty
        // list.
        if (!ResourceIOUtils.exist(CONFIGS_PATH)) {
            return configs;
        }
        FineFileEntry[] entries = ResourceIOUtils.listEntry(CONFIGS_PATH);
        if (entries == null) {
            return configs;
        }
        for (FineFileEntry entry : entries) {
            // Only .json entries are read; any other file in the directory is skipped.
            if (entry.getName().endsWith(".json")) {
                try {
                    String filePath = CONFIGS_PATH + "/" + entry.getName();
                    byte[] bytes = ResourceIOUtils.readBytes(filePath);
                    // A null result from the mapper is dropped rather than added to the list.
                    BenchmarkConfigDTO config = ConversationMapper.read(new String(bytes), BenchmarkConfigDTO.class);
                    if (config != null) {
                        configs.add(config);
                    }
                } catch (Exception e) {
                    // 忽略加载失败的文件，继续处理其他文件
                    FineLoggerFactory.getLogger().error("Failed to load benchmark config: " + entry.getName(), e);
                }
            }
        }
        // 按更新时间倒序排列
        configs.sort(Comparator.comparingLong(BenchmarkConfigDTO::getUpdateTime).reversed());
        // The list is sorted by updateTime in descending order. For example, configs updated at
        // 100, 300 and 200 come back as 300, 200, 100.
        return configs;
    }

    /**
     * 加载单个评测配置
     *
     * @param benchmarkId 评测ID
     * @return 评测配置，如果不存在则返回空
     */
    public Optional<BenchmarkConfigDTO> loadConfig(String benchmarkId) {
        // This uses the same id-to-file mapping as persistConfig, so it reads exactly the file
        // persistConfig wrote for this id.
        String filePath = getConfigFilePath(benchmarkId);
        // Checking existence first lets an id that was never saved return empty without logging an
        // error.
        if (!ResourceIOUtils.exist(filePath)) {
            return Optional.empty();
        }
        try {
            byte[] bytes = ResourceIOUtils.readBytes(filePath);
            BenchmarkConfigDTO config = ConversationMapper.read(new String(bytes), BenchmarkConfigDTO.class);
            return Optional.ofNullable(config);
        } catch (Exception e) {
            // A parse failure is logged and reported as absent, so callers cannot tell a corrupt
            // file from a missing one.
            FineLoggerFactory.getLogger().error("Failed to load benchmark config: " + benchmarkId, e);
            return Optional.empty();
        }
    }

    /**
     * 删除评测配置
     *
     * @param benchmarkId 评测ID
     */
    public void deleteConfig(String benchmarkId) {
        String filePath = getConfigFilePath(benchmarkId);
        // Deleting an unknown id changes nothing on disk, but the index is still rebuilt.
        if (ResourceIOUtils.exist(filePath)) {
            ResourceIOUtils.delete(filePath);
        }
        updateIndex();
    }

    /**
     * 检查评测配置是否存在
     *
     * @param benchmarkId 评测ID
     * @return true if exists, false otherwise
     */
    public boolean configExists(String benchmarkId) {
        // Only the file's presence is checked, not its contents. A file that loadConfig cannot
        // parse still counts as existing.
        return ResourceIOUtils.exist(getConfigFilePath(benchmarkId));
    }

    // ==================== 运行记录管理 ====================

    /**
     * 持久化运行记录
     * 不检测key，直接覆盖写入
     *
     * @param run 运行记录
     */
    public void persistRunHistory(BenchmarkRunDTO run) {
        // Each run gets its own directory named by the run id, created if it is missing, with
        // meta.json inside.
        String runPath = getRunPath(run.getId());
        ensureDirectoryExists(runPath);

        // 将运行记录保存到 meta.json
        String metaPath = runPath + "/meta.json";
        // JSONObject.from turns the DTO into a JSON tree, which HistoryObjectMapper then
        // serializes.
        JSONObject json = JSONObject.from(run);
        String serializedRun = HistoryObjectMapper.writeValueAsString(json);
        // 直接覆盖写入
        boolean success = ResourceIOUtils.tryWrite(metaPath, serializedRun);
        if (!success) {
            FineLoggerFactory.getLogger().error("Failed to persist benchmark run: " + run.getId());
        }
        // Each save rebuilds the index, which means a full rescan of both the configs and the runs
        // directories.
        updateIndex();
    }

    /**
     * 加载运行记录列表
     *
     * @param page     页码，从0开始
     * @param pageSize 每页数量
     * @return 运行记录列表和总数
     */
    public BenchmarkRunHistoryDTO loadRunHistory(int page, int pageSize) {
        // Paging works on the full sorted list, which is loaded from disk on every call.
        List<BenchmarkRunDTO> runs = loadAllRunHistory();
        // Example: page 2 with pageSize 10 gives start 20. With 25 runs, end is min(30, 25) = 25,
        // so runs 20 to 24 are returned with a total of 25. With 15 runs, start 20 is not less
        // than 15, so the page is empty and the total is 15.
        int start = page * pageSize;
        if (start >= runs.size()) {
            return new BenchmarkRunHistoryDTO(Collections.emptyList(), runs.size());
        }
        int end = Math.min(start + pageSize, runs.size());
        // subList returns a view backed by the list that was just loaded.
        return new BenchmarkRunHistoryDTO(runs.subList(start, end), runs.size());
    }

    /**
     * 加载所有运行记录
     *
     * @return 运行记录列表，按开始时间倒序
     */
    public List<BenchmarkRunDTO> loadAllRunHistory() {
        List<BenchmarkRunDTO> runs = new ArrayList<>();
        // If the runs directory does not exist yet, the result is an empty list.
        if (!ResourceIOUtils.exist(RUNS_PATH)) {
            return runs;
        }
        FineFileEntry[] entries = ResourceIOUtils.listEntry(RUNS_PATH);
        if (entries == null) {
            return runs;
        }
        for (FineFileEntry entry : entries) {
            // Only directories count as run records. Loose files under runs are ignored, and so
            // are directories without a meta.json.
            if (entry.isDirectory()) {
                try {
                    String metaPath = RUNS_PATH + "/" + entry.getName() + "/meta.json";
                    if (ResourceIOUtils.exist(metaPath)) {
                        byte[] bytes = ResourceIOUtils.readBytes(metaPath);
                        // meta.json is parsed here with ModelUtils.read; the single-run loader
                        // below reads the same file through ConversationMapper.
                        BenchmarkRunDTO run = ModelUtils.read(new String(bytes), BenchmarkRunDTO.class);
                        if (run != null) {
                            runs.add(run);
                        }
                    }
                } catch (Exception e) {
                    // 忽略加载失败的目录，继续处理其他目录
                    FineLoggerFactory.getLogger().error("Failed to load benchmark run: " + entry.getName(), e);
                }
            }
        }
        // 按开始时间倒序排列
        runs.sort(Comparator.comparingLong(BenchmarkRunDTO::getStartTime).reversed());
        // Runs are sorted by startTime in descending order, so page 0 of loadRunHistory holds the
        // newest runs.
        return runs;
    }

    /**
     * 加载单个运行记录
     *
     * @param runId 运行ID
     * @return 运行记录，如果不存在则返回空
     */
    public Optional<BenchmarkRunDTO> loadRunHistory(String runId) {
        // Reads meta.json directly by run id instead of scanning the runs directory like the list
        // loaders.
        String metaPath = getRunPath(runId) + "/meta.json";
        if (!ResourceIOUtils.exist(metaPath)) {
            return Optional.empty();
        }
        try {
            byte[] bytes = ResourceIOUtils.readBytes(metaPath);
            BenchmarkRunDTO run = ConversationMapper.read(new String(bytes), BenchmarkRunDTO.class);
            return Optional.ofNullable(run);
        } catch (Exception e) {
            // A read or parse failure is logged and returned as empty.
            FineLoggerFactory.getLogger().error("Failed to load benchmark run: " + runId, e);
            return Optional.empty();
        }
    }

    /**
     * 删除运行记录
     *
     * @param runId 运行ID
     */
    public void deleteRun(String runId) {
        String runPath = getRunPath(runId);
        if (ResourceIOUtils.exist(runPath)) {
            // Removes the whole run directory, meta.json included.
            ResourceIOUtils.delete(runPath);
        }
        updateIndex();
    }

    /**
     * 加载特定评测配置的运行记录
     *
     * @param benchmarkId 评测ID
     * @return 运行记录列表，按开始时间倒序
     */
    public List<BenchmarkRunDTO> loadRunsByBenchmarkId(String benchmarkId) {
        // Filters the sorted full list, so the result keeps newest-first order. Runs with a null
        // benchmarkId never match, because equals is called on the argument.
        return loadAllRunHistory().stream()
                .filter(run -> benchmarkId.equals(run.getBenchmarkId()))
                .collect(Collectors.toList());
    }

    // ==================== 索引管理 ====================

    private void updateIndex() {
        // Creating the base directory lets index.json be written even before any config or run
        // exists.
        ensureDirectoryExists(BASE_PATH);
        JSONObject index = new JSONObject();

        // 更新配置索引
        List<BenchmarkConfigDTO> configs = loadConfigs();
        JSONArray configIndex = new JSONArray();
        for (BenchmarkConfigDTO config : configs) {
            JSONObject item = new JSONObject();
            item.put("id", config.getId());
            item.put("name", config.getName());
            item.put("updateTime", config.getUpdateTime());
            item.put("creatorId", config.getCreatorId());
            configIndex.add(item);
        }
        index.put("configs", configIndex);

        // 更新运行记录索引
        List<BenchmarkRunDTO> runs = loadAllRunHistory();
        JSONArray runIndex = new JSONArray();
        for (BenchmarkRunDTO run : runs) {
            JSONObject item = new JSONObject();
            item.put("id", run.getId());
            item.put("benchmarkId", run.getBenchmarkId());
            item.put("benchmarkName", run.getBenchmarkName());
            item.put("status", run.getStatus());
            item.put("startTime", run.getStartTime());
            runIndex.add(item);
        }
        index.put("runs", runIndex);
        // Records the time of this rebuild in epoch milliseconds.
        index.put("lastUpdated", System.currentTimeMillis());

        // The result of tryWrite is not checked, so a failed index write does not stop the persist
        // or delete that called this method.
        ResourceIOUtils.tryWrite(INDEX_FILE, index.toJSONString());
    }

    // ==================== 辅助方法 ====================

    private String getConfigFilePath(String benchmarkId) {
        // Example: benchmarkId "b1" gives assets/ai/conversation/benchmark/configs/b1.json.
        return CONFIGS_PATH + "/" + benchmarkId + ".json";
    }

    private String getRunPath(String runId) {
        // Example: runId "r1" gives assets/ai/conversation/benchmark/runs/r1, the directory that
        // holds its meta.json.
        return RUNS_PATH + "/" + runId;
    }

    private void ensureDirectoryExists(String path) {
        // A directory is created only when missing, so calling this on every save does nothing
        // once the directory exists.
        if (!ResourceIOUtils.exist(path)) {
            ResourceIOUtils.createDirectory(path);
        }
    }
}
