package com.fr.stable.db.session;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the BI platform's DAOSession, here the in-memory store that the DAOs built on it
 * share: one table per entity class, rows kept by primary key in insertion order. Rows are copied
 * on the way in and out, so a caller's later change to an entity object reaches the store only
 * through the DAO. Writes made inside a transaction (begin ... commit) are undone by rollback;
 * transactions nest, each rollback undoing the writes since its own begin, per thread.
 */
public class DAOSession {

    private final Map<Class<?>, Map<Object, Object>> tables = new ConcurrentHashMap<>();

    private final ThreadLocal<Deque<Runnable>> undoLog = ThreadLocal.withInitial(ArrayDeque::new);

    private final ThreadLocal<Deque<Integer>> savepoints = ThreadLocal.withInitial(ArrayDeque::new);

    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    public DAOSession() {
    }

    /**
     * The stored rows of an entity class, in insertion order (the stored objects themselves: read
     * them, change them only through insert/replace/delete).
     */
    public List<Object> rows(Class<?> entityClass) {
        Map<Object, Object> table = table(entityClass);
        synchronized (table) {
            return new ArrayList<>(table.values());
        }
    }

    public Object row(Class<?> entityClass, Object id) {
        Map<Object, Object> table = table(entityClass);
        synchronized (table) {
            return table.get(id);
        }
    }

    /**
     * Adds a row; a row with the same primary key already there is a key violation.
     */
    public void insert(Class<?> entityClass, Object id, Object entity) {
        Map<Object, Object> table = table(entityClass);
        synchronized (table) {
            if (table.containsKey(id)) {
                throw new IllegalStateException("duplicate primary key " + id + " in " + entityClass.getSimpleName());
            }
            table.put(id, copy(entity));
        }
        logUndo(() -> {
            synchronized (table) {
                table.remove(id);
            }
        });
    }

    /**
     * Replaces the row with this primary key; false (and nothing changed) when there is none.
     */
    public boolean replace(Class<?> entityClass, Object id, Object entity) {
        Map<Object, Object> table = table(entityClass);
        Object old;
        synchronized (table) {
            if (!table.containsKey(id)) {
                return false;
            }
            old = table.put(id, copy(entity));
        }
        logUndo(() -> {
            synchronized (table) {
                table.put(id, old);
            }
        });
        return true;
    }

    public boolean delete(Class<?> entityClass, Object id) {
        Map<Object, Object> table = table(entityClass);
        Object old;
        synchronized (table) {
            old = table.remove(id);
        }
        if (old == null) {
            return false;
        }
        logUndo(() -> {
            synchronized (table) {
                table.put(id, old);
            }
        });
        return true;
    }

    public void begin() {
        savepoints.get().push(undoLog.get().size());
    }

    public void commit() {
        Deque<Integer> marks = savepoints.get();
        if (!marks.isEmpty()) {
            marks.pop();
        }
        if (marks.isEmpty()) {
            undoLog.get().clear();
        }
    }

    public void rollback() {
        Deque<Integer> marks = savepoints.get();
        Deque<Runnable> log = undoLog.get();
        int mark = marks.isEmpty() ? 0 : marks.pop();
        while (log.size() > mark) {
            log.pop().run();
        }
        if (marks.isEmpty()) {
            log.clear();
        }
    }

    public boolean inTransaction() {
        return !savepoints.get().isEmpty();
    }

    private void logUndo(Runnable undo) {
        if (inTransaction()) {
            undoLog.get().push(undo);
        }
    }

    private Map<Object, Object> table(Class<?> entityClass) {
        return tables.computeIfAbsent(entityClass, key -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /**
     * A field-by-field copy of an entity through its no-argument constructor (the entity itself
     * when it has none).
     */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T entity) {
        if (entity == null) {
            return null;
        }
        try {
            Constructor<?> constructor = entity.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object copy = constructor.newInstance();
            for (Field field : fields(entity.getClass())) {
                field.set(copy, field.get(entity));
            }
            return (T) copy;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return entity;
        }
    }

    private static List<Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, key -> {
            List<Field> result = new ArrayList<>();
            for (Class<?> c = key; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        result.add(field);
                    }
                }
            }
            return result;
        });
    }
}
