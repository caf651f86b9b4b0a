package com.solberix.common.api.cell;

import java.util.List;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.api.vo.position.FinePositionWrapperVO;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.pack.FinePackageTreeVO;
import com.solberix.common.api.vo.pack.FinePackageVO;

import java.util.Optional;

/**
 * Host stand-in: the BI platform's PackageCell, with only the members the plug-in calls.
 */
public interface PackageCell {
    Optional<FinePackageVO> getPackage(String packageId);

    Optional<FinePackageTreeVO> getPackageTree(UserAuthority userAuthority);

    /**
     * For each package id, the folders it lies in, from its own folder up.
     */
    List<FinePositionWrapperVO> getPositions(List<String> packageIds) throws FineEngineException;
}
