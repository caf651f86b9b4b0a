/*
 * Exposes one no-argument lookup that returns license details as a LicenseDTO.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.plugin.conversation.dto.LicenseDTO;

public interface LicenseService {
    LicenseDTO getLicenseDTO();
}
