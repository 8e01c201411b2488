package kd.bos.form;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the platform's form metadata cache: a form's config is read from its design row
 * (t_meta_entitydesign, by number) with its caption in the request language
 * (t_meta_entitydesign_l); null for an unknown form.
 */
public class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        try (DataSet ds = DB.queryDataSet("FormMetadataCache", DBRoute.meta, "select d.fnumber, l.fname"
                + " from t_meta_entitydesign d left join t_meta_entitydesign_l l on l.fid = d.fid and l.flocaleid = ?"
                + " where d.fnumber = ?", new Object[]{RequestContext.get().getLang().name(), formId})) {
            if (!ds.hasNext()) {
                return null;
            }
            Row row = ds.next();
            return new FormConfig(row.getString("fnumber"), new LocaleString(row.getString("fname")));
        }
    }
}
