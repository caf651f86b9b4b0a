/*
 * Holds a user's fields in memory; a new user starts enabled, and the extra property map has no
 * setter here.
 */
package com.fr.decision.authority.data;

import com.fr.decision.authority.data.extra.ExtraPropertyKey;
import java.util.Map;

import com.fr.stable.db.data.BaseDataRecord;

/**
 * Host stand-in: the BI platform's User, with only the members the plug-in calls.
 */
public class User extends BaseDataRecord {

    private String id;
    private String userName;
    private String realName;
    private String email;
    private String mobile;
    private boolean enable = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
    private Map<ExtraPropertyKey, Object> extraPropertyMap;

    public Map<ExtraPropertyKey, Object> getExtraPropertyMap() {
        return extraPropertyMap;
    }
}
