package com.solberix.common.api.cell.user.authority.structure;

import com.solberix.common.exception.platform.FineAuthorityExecuteException;
import com.solberix.common.api.cell.user.authority.UserInfo;

/**
 * Host stand-in: the BI platform's UserInfoOptional, with only the members the plug-in calls.
 */
public class UserInfoOptional {

    private UserInfo info;
    private FineAuthorityExecuteException failure;

    public static UserInfoOptional create(UserInfo info) {
        UserInfoOptional optional = new UserInfoOptional();
        optional.info = info;
        return optional;
    }

    public static UserInfoOptional createFail(FineAuthorityExecuteException failure) {
        UserInfoOptional optional = new UserInfoOptional();
        optional.failure = failure;
        return optional;
    }

    public UserInfo getInfo() {
        return info;
    }

    public FineAuthorityExecuteException getFailure() {
        return failure;
    }
}
