/*
 * Opens an input stream for a file dataset when called, and may throw any exception.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import java.io.InputStream;

public interface FileDatasetInputStreamSupplier {
    InputStream openStream() throws Exception;
}
