/*
 * Read-only view of a function point that keeps only its locale key, category and package type. It
 * is built through from so it can go into the license status DTO.
 */
package com.solberix.plugin.dora.lic.dto;

import com.solberix.plugin.dora.lic.DoraFunctionPoint;
import com.solberix.plugin.dora.lic.enums.FunctionPointCategory;
import com.solberix.plugin.dora.lic.enums.PackageType;

public class DoraFunctionPointVO {
    // localKey对应国际化资源名称
    private final String localKey;
    private final FunctionPointCategory category;
    private final PackageType packageType;

    /**
     * Copies the three values at call time; a null argument throws NullPointerException.
     */
    public static DoraFunctionPointVO from(DoraFunctionPoint functionPoint) {
        return new DoraFunctionPointVO(
                functionPoint.getLocaleKey(),
                functionPoint.getCategory(),
                functionPoint.getPackageType()
        );
    }

    public String getLocalKey() {
        return localKey;
    }

    public FunctionPointCategory getCategory() {
        return category;
    }

    public PackageType getPackageType() {
        return packageType;
    }

    /**
     * Stores the values as given, with no null checks.
     */
    public DoraFunctionPointVO(String localKey, FunctionPointCategory category, PackageType packageType) {
        this.localKey = localKey;
        this.category = category;
        this.packageType = packageType;
    }
}
