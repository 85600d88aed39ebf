/*
 * Keeps per-statement JDBC query state in three static maps keyed by the statement's
 * System.identityHashCode: the SQL text, a BoundedStringList of formatted parameters, and a
 * QueryLifetime. registerPreparedQuery creates all three entries together. recordParam and
 * clearParams act only on ids that are already registered, endLifetime and touchLifetimes update
 * timestamps, and removeById drops all three entries at once. batchQueries is instance state that
 * groups batch SQL per Statement.
 */
package com.bradarex.khan.agent.tracers.db;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QueryHolder {
    private static Logger2 LOG = LoggerFactory2.getLogger();
    /**
     * Keys are Integer identity codes, not the statements, so the maps hold no reference to the
     * statement objects themselves.
     */
    private static final Map lifetimeStore = new ConcurrentHashMap();
    private static final Map preparedQueries = new ConcurrentHashMap();
    private static final Map preparedParams = new ConcurrentHashMap();
    /**
     * This map keeps insertion order, is not synchronized, and is keyed by the Statement object
     * itself.
     */
    private Map batchQueries = new LinkedHashMap();


    /**
     * These exact names take the plain setter branch of formatParam, and any other name gets the
     * typed bracket form.
     */
    private static String[] setterNames = {"setNull", "setString", "setInt", "setLong", "setDouble", "setFloat", "setBoolean",
            "setShort", "setObject",
            "setNString",
            "setStringInternal", "setIntInternal", "setLongInternal", "setDoubleInternal", "setFloatInternal",
            "setShortInternal"};

    public static void registerPreparedQuery(final Object object, final String query) {
        final Integer id = System.identityHashCode(object);
        final String currentQuery = (String) preparedQueries.get(id);
        // An id that is already registered keeps its first query, parameters and lifetime, and a
        // repeat call changes nothing.
        if (currentQuery == null) {
            preparedQueries.put(id, query);
            preparedParams.put(id, new BoundedStringList());
            lifetimeStore.put(id, new QueryLifetime(id));
        }
    }

    /**
     * paramIndex is the parameter index passed to setPart. Objects that were never registered are
     * ignored.
     */
    public static void recordParam(String methodName, final Object object, final String className, final Integer paramIndex, final Object value) {
        final Integer id = System.identityHashCode(object);
        BoundedStringList param = (BoundedStringList) preparedParams.get(id);
        if (param == null)
            return;

        String formattedParam = formatParam(methodName, value);
        // The put below stores the same list instance that setPart has just updated.
        param.setPart(paramIndex, formattedParam);
        preparedParams.put(id, param);
    }

    public static void clearParams(final Object object) {
        final Integer id = System.identityHashCode(object);

        BoundedStringList param = (BoundedStringList) preparedParams.get(id);
        if (param == null)
            return;
        // The list is emptied in place, and the registration and lifetime remain.
        param.clear();
    }

    /**
     * Examples: setString with abc gives 'abc', setInt with 5 gives 5, setTimestamp with v gives
     * [Timestamp:v], and setNullCritical with v gives v. A null value always gives null.
     */
    private static String formatParam(String invokedMethodName, Object obj) {
        if (obj == null) {
            return "null";
        } else if (isSetterName(invokedMethodName)) {
            // setString, setStringInternal ...
            if (invokedMethodName.startsWith("setString")) {
                // The prefix test also covers setStringInternal. setNString does not start with
                // setString, so it is printed unquoted.
                return "'" + obj + "'";
            } else {
                return obj.toString();
            }
        } else {
            String typeName = invokedMethodName;
            if (typeName.startsWith("set")) {
                typeName = typeName.substring(3);
            }
            //setNull or setNullCritical..
            if (typeName.equals("Null") || typeName.equals("NullCritical")) {
                return obj.toString();
            } else {
                return "[" + typeName + ":" + obj.toString() + "]";
            }
        }

    }

    private static boolean isSetterName(String methodName) {
        int length = setterNames.length;
        for (int i = 0; i < length; i++) {
            if (methodName.equals(setterNames[i])) {
                return true;
            }
        }
        return false;
    }

    public static String getPreparedQuery(final Object object) {
        final Integer id = System.identityHashCode(object);
        return (String) preparedQueries.get(id);
    }

    public static BoundedStringList getPreparedParams(final Object object) {
        final Integer id = System.identityHashCode(object);
        return (BoundedStringList) preparedParams.get(id);
    }

    public static Map getLifetimeStore() {
        return lifetimeStore;
    }

    public static void endLifetime(final Object object) {
        final Integer id = System.identityHashCode(object);
        // This marks the lifetime done and stamps the time, but the entry stays in the maps until
        // it is removed.
        final QueryLifetime lifetime = (QueryLifetime) lifetimeStore.get(id);
        if (lifetime != null) {
            lifetime.setUpdated(System.currentTimeMillis());
            lifetime.setDone(true);
        }
    }

    /**
     * Each element must be an Integer id, and ids without a lifetime are skipped.
     */
    public static void touchLifetimes(List ids) {
        Iterator idsItr = ids.iterator();
        while (idsItr.hasNext()) {
            final Integer id = (Integer) idsItr.next();
            final QueryLifetime lifetime = (QueryLifetime) lifetimeStore.get(id);
            if (lifetime != null) {
                lifetime.setUpdated(System.currentTimeMillis());

            }
        }
    }


    public static void removePrepared(final Object object) {
        final Integer id = System.identityHashCode(object);
        removeById(id);

    }

    /**
     * This lets a caller holding only an id, such as a key from getLifetimeStore, drop all three
     * entries.
     */
    public static void removeById(final Integer id) {
        preparedQueries.remove(id);
        preparedParams.remove(id);
        lifetimeStore.remove(id);
    }

    public static int getPreparedCount() {
        return preparedQueries.size();
    }

    public static void printSize() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("PREPARED_QUERY_STORE=" + preparedQueries.size());
            LOG.debug("PREPARED_QUERY_PARAM=" + preparedParams.size());
            LOG.debug("QUERY_LIFETIME=" + lifetimeStore.size());
        }
    }

    /**
     * The first query for a statement creates its list and later ones append, so queries keep the
     * order in which they were added.
     */
    public void addBatchQuery(final Statement statement, final String query) {
        List<String> batchQueryList = (List) batchQueries.get(statement);
        if (batchQueryList == null) {
            batchQueryList = new ArrayList<String>();
            batchQueryList.add(query);
            batchQueries.put(statement, batchQueryList);
        } else {
            batchQueryList.add(query);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("[QueryHolder] batchQuery=" + query +
                    ", statement=" + statement +
                    ", batchSize=" + batchQueryList.size() +
                    ", stmtVsBatchQueries.size=" + batchQueries.size());
        }
    }

    /**
     * Returns the statement's list and forgets it, or returns null if no batch was recorded for
     * it.
     */
    public List removeBatchQueries(final Statement statement) {
        final List batchQuryList = ((List) batchQueries.remove(statement));
        if (batchQuryList != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[QueryHolder] removeBatchQueries" +
                        ", size=" + statement +
                        ",batchQuerySize=" + batchQuryList.size() +
                        ", stmtVsBatchQuries.size=" + batchQueries.size());
            }
        }
        return batchQuryList;
    }

    public List getBatchQueries(final Statement statement) {
        return ((List<String>) batchQueries.get(statement));

    }
}
