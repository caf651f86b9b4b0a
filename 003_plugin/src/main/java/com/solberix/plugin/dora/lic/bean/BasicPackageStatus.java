/*
 * Immutable snapshot of the basic package's authorization: a flag for whether every function point
 * is granted, plus the granted and not-granted point lists, which OverallLicenseStatus.toDTO reads
 * and flattens.
 */
package com.solberix.plugin.dora.lic.bean;

import com.solberix.plugin.dora.lic.DoraFunctionPoint;

import java.util.List;

public class BasicPackageStatus {
    // dora基础包的授权状态
    // 包括了哪些激活的功能点

    private final boolean allSupported;
    private final List<DoraFunctionPoint> supported;
    private final List<DoraFunctionPoint> unsupported;

    public boolean isAllSupported() {
        return allSupported;
    }

    public List<DoraFunctionPoint> getSupported() {
        return supported;
    }

    public List<DoraFunctionPoint> getUnsupported() {
        return unsupported;
    }

    public BasicPackageStatus(boolean allSupported, List<DoraFunctionPoint> supported, List<DoraFunctionPoint> unsupported) {
        this.allSupported = allSupported;
        this.supported = supported;
        this.unsupported = unsupported;
    }
}
