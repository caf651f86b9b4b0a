package host;

import com.fr.stable.db.accessor.DBAccessor;
import com.fr.stable.db.action.DBAction;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.db.dao.DAOProvider;
import com.fr.stable.db.session.DAOSession;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's database access: a DBAccessor over the DAOs that a plug-in's DB access
 * provider registers, all sharing one in-memory store (a DAOSession). Each DAO class is created
 * through its declared constructor, which gets the DAOSession and/or the DAOContext it takes. A
 * query action runs on the current rows; a DML action is a transaction whose writes are undone
 * when it throws. A DAO class asked for that no provider named is created the same way on first use.
 * HostStart hands one to the provider: provider.onDBAvailable(new MemoryDBAccessor(provider.registerDAO())).
 */
public class MemoryDBAccessor implements DBAccessor {

    private final DAOSession session = new DAOSession();

    private final Map<Class<?>, BaseDAO<?>> daos = new ConcurrentHashMap<>();

    private final DAOContext context = new DAOContext() {
        @Override
        public <T extends BaseDAO> T getDAO(Class<T> daoClass) {
            return daoClass.cast(dao(daoClass));
        }
    };

    public MemoryDBAccessor(DAOProvider[] providers) {
        if (providers != null) {
            for (DAOProvider provider : providers) {
                if (provider != null && provider.getDAOClass() != null) {
                    dao(provider.getDAOClass());
                }
            }
        }
    }

    @Override
    public <T> T runQueryAction(DBAction<T> action) throws Exception {
        return action.run(context);
    }

    @Override
    public <T> T runDMLAction(DBAction<T> action) throws Exception {
        session.begin();
        try {
            T result = action.run(context);
            session.commit();
            return result;
        } catch (Exception | Error e) {
            session.rollback();
            throw e;
        }
    }

    public DAOContext getContext() {
        return context;
    }

    public DAOSession getSession() {
        return session;
    }

    private BaseDAO<?> dao(Class<?> daoClass) {
        BaseDAO<?> dao = daos.get(daoClass);
        if (dao != null) {
            return dao;
        }
        synchronized (daos) {
            return daos.computeIfAbsent(daoClass, this::create);
        }
    }

    private BaseDAO<?> create(Class<?> daoClass) {
        try {
            for (Constructor<?> constructor : daoClass.getDeclaredConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                Object[] args = new Object[types.length];
                boolean fits = true;
                for (int i = 0; i < types.length && fits; i++) {
                    if (types[i] == DAOSession.class) {
                        args[i] = session;
                    } else if (types[i] == DAOContext.class) {
                        args[i] = context;
                    } else {
                        fits = false;
                    }
                }
                if (fits) {
                    constructor.setAccessible(true);
                    return (BaseDAO<?>) constructor.newInstance(args);
                }
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("cannot create DAO " + daoClass.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create DAO " + daoClass.getName(), e);
        }
        throw new IllegalStateException("DAO " + daoClass.getName() + " has no constructor taking a DAOSession or DAOContext");
    }
}
