/*
 * Contract for generating plain keys, producing their encrypted form and masking them for display.
 */
package com.solberix.plugin.dora.agent.service.integration;

public interface OpenClawKeyCryptoService {

    String generatePlainKey();

    String encrypt(String plainKey);

    String mask(String plainKey);
}
