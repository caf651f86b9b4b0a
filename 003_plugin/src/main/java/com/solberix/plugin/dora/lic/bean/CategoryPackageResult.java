/*
 * Immutable result of checking one function-point category, recording which package type that
 * category falls under and which of its points are granted or not granted.
 */
package com.solberix.plugin.dora.lic.bean;

import com.solberix.plugin.dora.lic.DoraFunctionPoint;
import com.solberix.plugin.dora.lic.enums.FunctionPointCategory;
import com.solberix.plugin.dora.lic.enums.PackageType;

import java.util.List;

// 按功能点分类检查的时候，每一种分类可以属于基础或者增值包
public class CategoryPackageResult {
    private final FunctionPointCategory category; // 分类名称
    /**
     * Set by the caller; nothing here checks it against the package type carried by each listed
     * point.
     */
    private final PackageType packageType;
    /**
     * Both lists are kept by reference, so changes the caller makes after construction show
     * through the getters.
     */
    private final List<DoraFunctionPoint> supported;
    private final List<DoraFunctionPoint> unsupported;

    public FunctionPointCategory getCategory() {
        return category;
    }

    public PackageType getPackageType() {
        return packageType;
    }

    public List<DoraFunctionPoint> getSupported() {
        return supported;
    }

    public List<DoraFunctionPoint> getUnsupported() {
        return unsupported;
    }

    public CategoryPackageResult(FunctionPointCategory category,
                                 PackageType packageType,
                                 List<DoraFunctionPoint> supported,
                                 List<DoraFunctionPoint> unsupported) {
        this.category = category;
        this.packageType = packageType;
        this.supported = supported;
        this.unsupported = unsupported;
    }
}
