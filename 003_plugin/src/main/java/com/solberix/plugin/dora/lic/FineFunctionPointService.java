/*
 * Reports which licensed features are active, reading the license state from FRCoreContext and
 * per-feature support from DoraFunctionPoint. getCategoryPackageResult is the base step.
 * getBasicPackageStatus runs it over every category for the basic package. getOverallLicenseStatus
 * adds the add-on package, the seat and agent limits from DoraLicenseContext, and the days left.
 */
package com.solberix.plugin.dora.lic;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.lic.bean.BasicPackageStatus;
import com.solberix.plugin.dora.lic.bean.CategoryPackageResult;
import com.solberix.plugin.dora.lic.bean.OverallLicenseStatus;
import com.solberix.plugin.dora.lic.context.DoraLicenseContext;
import com.solberix.plugin.dora.lic.enums.FunctionPointCategory;
import com.solberix.plugin.dora.lic.enums.LicenseStatus;
import com.solberix.plugin.dora.lic.enums.LimitKeys;
import com.solberix.plugin.dora.lic.enums.PackageType;
import com.fr.regist.FRCoreContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@AutoBind
public class FineFunctionPointService implements FunctionPointService {

    @Override
    public LicenseStatus getLicenseStatus() {
        // Trial is checked before expiry, so a trial license reports UNREGISTERED even when it is
        // also overtime. Only a license that is neither trial nor overtime reaches REGISTERED.
        if (FRCoreContext.getLicense().isOnTrial()) {
            return LicenseStatus.UNREGISTERED;
        } else if (FRCoreContext.getLicense().isOvertime()) {
            return LicenseStatus.EXPIRED;
        } else {
            return LicenseStatus.REGISTERED;
        }
    }

    @Override
    public CategoryPackageResult getCategoryPackageResult(FunctionPointCategory category, PackageType packageType) {
        // Keeps declaration order. A combination with no constants, such as DATA_PUSH_ALERT with
        // BASIC, yields empty supported and unsupported lists.
        List<DoraFunctionPoint> items = Arrays.stream(DoraFunctionPoint.values())
                .filter(e -> e.getCategory() == category && e.getPackageType() == packageType)
                .collect(Collectors.toList());
        List<DoraFunctionPoint> supported = items.stream()
                .filter(DoraFunctionPoint::isSupport)
                .collect(Collectors.toList());
        List<DoraFunctionPoint> unsupported = items.stream()
                .filter(e -> !e.isSupport())
                .collect(Collectors.toList());
        return new CategoryPackageResult(category, packageType, supported, unsupported);
    }

    @Override
    public BasicPackageStatus getBasicPackageStatus() {
        List<DoraFunctionPoint> supported = new ArrayList<>();
        List<DoraFunctionPoint> unsupported = new ArrayList<>();
        for (FunctionPointCategory category : FunctionPointCategory.values()) {
            CategoryPackageResult result = getCategoryPackageResult(category, PackageType.BASIC);
            supported.addAll(result.getSupported());
            unsupported.addAll(result.getUnsupported());
        }
        // True when no basic feature is unsupported, which also holds if no basic constants exist
        // at all.
        boolean complete = unsupported.isEmpty();
        return new BasicPackageStatus(complete, supported, unsupported);
    }

    @Override
    public OverallLicenseStatus getOverallLicenseStatus() {
        BasicPackageStatus basic = getBasicPackageStatus();
        List<DoraFunctionPoint> addonSupported = new ArrayList<>();
        List<DoraFunctionPoint> addonUnsupported = new ArrayList<>();
        for (FunctionPointCategory category : FunctionPointCategory.values()) {
            CategoryPackageResult result = getCategoryPackageResult(category, PackageType.ADDON);
            addonSupported.addAll(result.getSupported());
            addonUnsupported.addAll(result.getUnsupported());
        }
        // Stays 0 when the license reports a non-positive deadline, so that case and a passed
        // deadline both show 0 days.
        long leftDays = 0L;
        long deadline = FRCoreContext.getLicense().deadline();
        if (deadline > 0) {
            long diff = deadline - System.currentTimeMillis();
            // Integer division truncates. A deadline 36 hours ahead gives a diff of 129,600,000
            // ms, divided by 86,400,000, which is 1 day. A passed deadline gives a negative diff
            // that Math.max clamps to 0.
            leftDays = Math.max(0L, diff / (1000L * 60 * 60 * 24));
        }
        // The arguments follow the constructor's order: status, basic summary, the two add-on
        // lists, then the super-admin, developer and user seat limits, the agent count, and the
        // days left.
        return new OverallLicenseStatus(
                getLicenseStatus(),
                basic,
                addonSupported,
                addonUnsupported,
                DoraLicenseContext.getLimit(LimitKeys.SEAT_SUPER_ADMIN.getKey()),
                DoraLicenseContext.getLimit(LimitKeys.SEAT_AGENT_DEVELOPER.getKey()),
                DoraLicenseContext.getLimit(LimitKeys.SEAT_AGENT_USER.getKey()),
                DoraLicenseContext.getLimit(LimitKeys.AGENT_NUM.getKey()),
                leftDays
        );
    }
}
