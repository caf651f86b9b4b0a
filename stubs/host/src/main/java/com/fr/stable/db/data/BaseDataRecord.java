package com.fr.stable.db.data;

import java.io.Serializable;

/**
 * Host stand-in: the BI platform's BaseDataRecord, the base of the host's data records (users,
 * roles, authorities ...), identified by a string id.
 */
public class BaseDataRecord implements Serializable {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
