package com.fr.invoke;

/**
 * Host stand-in: the BI platform's ClassFactory, with only the members the plug-in calls.
 */
public class ClassFactory {

    private static final ClassFactory INSTANCE = new ClassFactory();

    public static ClassFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the class with the platform's class loader.
     */
    public Class<?> classForName(String name) throws ClassNotFoundException {
        return Class.forName(name, false, ClassFactory.class.getClassLoader());
    }
}
