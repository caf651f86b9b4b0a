/*
 * Reports whether the data-center metric-set API is present. It must be able to load both named
 * classes and find a public metricSetApi method that takes the version class. The check runs once,
 * when the class is initialised, and matches and isAvailable both return that stored result.
 */
package com.solberix.plugin.conversation.context;

public class MetricSetCondition implements Condition {

    private static final String PROVIDER_MANAGER_CLASS = "com.fanruan.datacenter.provider.api.DataCenterProviderManager";
    private static final String API_VERSION_CLASS = "com.fanruan.datacenter.provider.api.DCAPIVersion";
    private static final boolean AVAILABLE = detectAvailability();

    @Override
    public boolean matches() {
        return AVAILABLE;
    }

    public static boolean isAvailable() {
        return AVAILABLE;
    }

    private static boolean detectAvailability() {
        ClassLoader classLoader = MetricSetCondition.class.getClassLoader();
        try {
            // Passing false loads the class without running its static initialiser.
            Class<?> providerManager = Class.forName(PROVIDER_MANAGER_CLASS, false, classLoader);
            Class<?> apiVersion = Class.forName(API_VERSION_CLASS, false, classLoader);
            // getMethod finds public methods only, inherited ones included.
            providerManager.getMethod("metricSetApi", apiVersion);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * The same load test for a single class, without running its static initialiser.
     */
    static boolean isClassPresent(String className, ClassLoader classLoader) {
        try {
            Class.forName(className, false, classLoader);
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }
}
