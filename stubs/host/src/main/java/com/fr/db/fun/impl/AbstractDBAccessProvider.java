package com.fr.db.fun.impl;

import com.fr.stable.db.accessor.DBAccessor;
import com.fr.stable.db.dao.DAOProvider;

/**
 * Host stand-in: the BI platform's base of a plug-in's DB access provider. The host builds the DAOs
 * that registerDAO names and hands the accessor over them to onDBAvailable.
 */
public abstract class AbstractDBAccessProvider {

    public abstract DAOProvider[] registerDAO();

    public abstract void onDBAvailable(DBAccessor dbAccessor);
}
