/*
 * Holds the full license picture and turns it into OverallLicenseStatusDTO for output. That
 * picture is the registration state, the basic package status, the granted and not-granted add-on
 * points, four seat or count limits and the remaining days. toDTO flattens the nested
 * BasicPackageStatus into its flag and two lists and maps each DoraFunctionPoint to a
 * DoraFunctionPointVO. The numeric values pass through unchanged.
 */
package com.solberix.plugin.dora.lic.bean;

import com.solberix.plugin.dora.lic.DoraFunctionPoint;
import com.solberix.plugin.dora.lic.dto.DoraFunctionPointVO;
import com.solberix.plugin.dora.lic.dto.OverallLicenseStatusDTO;
import com.solberix.plugin.dora.lic.enums.LicenseStatus;

import java.util.List;
import java.util.stream.Collectors;

public class OverallLicenseStatus {
    private final LicenseStatus licenseStatus;
    /**
     * Must be non-null before toDTO runs, because toDTO reads its flag and both lists directly.
     */
    private final BasicPackageStatus basic;
    /**
     * Add-on points are held as two flat lists rather than a status object, so there is no
     * all-granted flag for add-ons.
     */
    private final List<DoraFunctionPoint> addonSupported;
    private final List<DoraFunctionPoint> addonUnsupported;

    // 各种需要验证的limit
    private final int superAdminSeat;
    private final int developerSeat;
    private final int userSeat;
    private final int agentNumLimit;

    /**
     * Kept as a long and copied to the DTO with no rounding or clamping.
     */
    private final long leftDays;

    /**
     * Builds a new DTO on each call and streams each of the four point lists into a new VO list,
     * so later edits to these lists do not reach the DTO. A null list throws NullPointerException.
     * Arguments are positional and must follow the DTO constructor's order: the basic flag, basic
     * granted, basic not granted, add-on granted and add-on not granted, then super admin,
     * developer, user and agent limits.
     */
    public OverallLicenseStatusDTO toDTO() {
        return new OverallLicenseStatusDTO(
                this.licenseStatus,
                this.basic.isAllSupported(),
                this.basic.getSupported().stream().map(DoraFunctionPointVO::from).collect(Collectors.toList()),
                this.basic.getUnsupported().stream().map(DoraFunctionPointVO::from).collect(Collectors.toList()),
                this.addonSupported.stream().map(DoraFunctionPointVO::from).collect(Collectors.toList()),
                this.addonUnsupported.stream().map(DoraFunctionPointVO::from).collect(Collectors.toList()),
                this.superAdminSeat,
                this.developerSeat,
                this.userSeat,
                this.agentNumLimit,
                this.leftDays
        );
    }

    public LicenseStatus getLicenseStatus() {
        return licenseStatus;
    }

    public BasicPackageStatus getBasic() {
        return basic;
    }

    public List<DoraFunctionPoint> getAddonSupported() {
        return addonSupported;
    }

    public List<DoraFunctionPoint> getAddonUnsupported() {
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

    public OverallLicenseStatus(LicenseStatus licenseStatus,
                                BasicPackageStatus basic,
                                List<DoraFunctionPoint> addonSupported,
                                List<DoraFunctionPoint> addonUnsupported,
                                int superAdminSeat,
                                int developerSeat,
                                int userSeat,
                                int agentNumLimit,
                                long leftDays) {
        this.licenseStatus = licenseStatus;
        this.basic = basic;
        this.addonSupported = addonSupported;
        this.addonUnsupported = addonUnsupported;
        this.superAdminSeat = superAdminSeat;
        this.developerSeat = developerSeat;
        this.userSeat = userSeat;
        this.agentNumLimit = agentNumLimit;
        this.leftDays = leftDays;
    }
}
