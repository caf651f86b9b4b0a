package com.solberix.plugin.conversation.session.memory;

/**
 * Tracks the memory held by resident conversation data and checks new loads against heap limits;
 * the check methods either throw or return whether a given size still fits.
 */
public interface ConversationMemoryManager {

    /**
     * 对单个对象进行内存约束判断
     *
     * @param object 约束对象
     */
    void restrictive(Object object);

    /**
     * add memory used size
     *
     * @param deltaMemory delta memory
     */
    void addUsedMemory(long deltaMemory);

    /**
     * remove memory used size
     *
     * @param deltaMemory delta memory
     */
    void removeUsedMemory(long deltaMemory);

    /**
     * reset used memory
     */
    void resetUsedMemory();

    /**
     * get used memory size
     *
     * @return used memory size
     */
    long getUsedMemory();

    /**
     * check memory used
     *
     * @param expectedMemory expected memory
     */
    void checkUsedMemory(long expectedMemory);

    /**
     * 检查当前内存是否可以容纳预期内存
     *
     * @param objectSize 对象大小
     * @param totalMemoryFactor     总内存占用上限比例
     * @param estimatedMemoryFactor          对象大小到预期内存的估算系数
     * @return 是否可以加入
     */
    boolean checkExpectedMemory(long objectSize, double totalMemoryFactor, double estimatedMemoryFactor);

    /**
     * get available memory
     *
     * @param factor factor
     * @return available memory
     */
    long getAvailableMemory(double factor);

}
