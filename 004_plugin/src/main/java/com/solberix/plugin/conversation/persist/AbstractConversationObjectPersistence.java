/*
 * Shared base that builds a file path from the persist folder, the platform separator and the file
 * name.
 */
package com.solberix.plugin.conversation.persist;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractConversationObjectPersistence<T> implements ConversationObjectPersistence<T> {

    // 更加便利的获取文件名
    @NotNull
    protected String getFilePath(String fileName) {
        return getPersistPath() + File.separator + fileName;
    }
}
