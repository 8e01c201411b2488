/*
 * The algoKey argument is ignored in this stub, unlike the platform, which names the data set with
 * it.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's query helper: entity queries through the metadata. */
public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return EntityStore.query(entityName, selectFields, filters, orderBys);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !EntityStore.load(entityName, filters).isEmpty();
    }
}
