/*
 * Declares the license queries the plugin uses: the registration state, the supported and
 * unsupported features for one category and package, a basic package summary, and a combined
 * overall status.
 */
package com.solberix.plugin.dora.lic;

import com.solberix.plugin.dora.lic.bean.BasicPackageStatus;
import com.solberix.plugin.dora.lic.bean.CategoryPackageResult;
import com.solberix.plugin.dora.lic.bean.OverallLicenseStatus;
import com.solberix.plugin.dora.lic.enums.FunctionPointCategory;
import com.solberix.plugin.dora.lic.enums.LicenseStatus;
import com.solberix.plugin.dora.lic.enums.PackageType;

public interface FunctionPointService {

    LicenseStatus getLicenseStatus();

    CategoryPackageResult getCategoryPackageResult(FunctionPointCategory category, PackageType packageType);

    BasicPackageStatus getBasicPackageStatus();

    OverallLicenseStatus getOverallLicenseStatus();
}
