/*
 * Flat, immutable output form of the overall license status. It holds the registration state, the
 * basic package's all-granted flag and its granted and not-granted lists, the add-on granted and
 * not-granted lists, four seat or count limits and the remaining days. OverallLicenseStatus.toDTO
 * fills it and turns every function point into a DoraFunctionPointVO, so only the locale key,
 * category and package type are exposed.
 */
package com.solberix.plugin.dora.lic.dto;

import com.solberix.plugin.dora.lic.enums.LicenseStatus;

import java.util.List;

public class OverallLicenseStatusDTO {

    /**
     * One of UNREGISTERED, REGISTERED or EXPIRED, passed through unchanged.
     */
    private final LicenseStatus licenseStatus;

    // basic中的所有功能点是否授权 -> allSupported
    private final boolean basicAllSupported;
    /**
     * Both basic lists are stored by reference, exactly as received.
     */
    private final List<DoraFunctionPointVO> basicSupported;
    private final List<DoraFunctionPointVO> basicUnsupported;

    // 增值包中已授权和未授权的功能点
    private final List<DoraFunctionPointVO> addonSupported;
    private final List<DoraFunctionPointVO> addonUnsupported;

    // 各种需要验证的limit
    private final int superAdminSeat;
    private final int developerSeat;
    private final int userSeat;
    private final int agentNumLimit;

    /**
     * Kept as a long to match OverallLicenseStatus, with no clamping here.
     */
    private final long leftDays;

    public LicenseStatus getLicenseStatus() {
        return licenseStatus;
    }

    public boolean isBasicAllSupported() {
        return basicAllSupported;
    }

    public List<DoraFunctionPointVO> getBasicSupported() {
        return basicSupported;
    }

    public List<DoraFunctionPointVO> getBasicUnsupported() {
        return basicUnsupported;
    }

    public List<DoraFunctionPointVO> getAddonSupported() {
        return addonSupported;
    }

    public List<DoraFunctionPointVO> getAddonUnsupported() {
        return addonUnsupported;
    }

    public int getSuperAdminSeat() {
        return superAdminSeat;
    }

    public int getDeveloperSeat() {
        return developerSeat;
    }

    public int getUserSeat() {
        return userSeat;
    }

    public int getAgentNumLimit() {
        return agentNumLimit;
    }

    public long getLeftDays() {
        return leftDays;
    }

    /**
     * The order of the four int limits matters, because they are positional: swapping two seat
     * counts in a caller would still compile and would misreport without any error.
     */
    public OverallLicenseStatusDTO(LicenseStatus licenseStatus,
                                   boolean basicAllSupported,
                                   List<DoraFunctionPointVO> basicSupported,
                                   List<DoraFunctionPointVO> basicUnsupported,
                                   List<DoraFunctionPointVO> addonSupported,
                                   List<DoraFunctionPointVO> addonUnsupported,
                                   int superAdminSeat,
                                   int developerSeat,
                                   int userSeat,
                                   int agentNumLimit,
                                   long leftDays) {
        this.licenseStatus = licenseStatus;
        this.basicAllSupported = basicAllSupported;
        this.basicSupported = basicSupported;
        this.basicUnsupported = basicUnsupported;
        this.addonSupported = addonSupported;
        this.addonUnsupported = addonUnsupported;
        this.superAdminSeat = superAdminSeat;
        this.developerSeat = developerSeat;
        this.userSeat = userSeat;
        this.agentNumLimit = agentNumLimit;
        this.leftDays = leftDays;
    }
}
