package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's ORM: entity queries through the metadata, and id generation. */
public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.query(entityName, selectFields, filters, null);
    }

    public String genStringId(String entityName) {
        return ID.genStringId();
    }

    public String[] genStringIds(String entityName, int count) {
        return ID.genStringIds(count);
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        return ID.genLongIds(count);
    }
}
