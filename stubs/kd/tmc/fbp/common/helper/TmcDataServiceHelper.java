/* Stand-in for the platform: reads objects of an entity from the store. */
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class TmcDataServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, filters).isEmpty();
    }

    /** Copies of the matching objects, holding id and the named fields only. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, filters).stream().map(object -> {
            DynamicObject copy = new DynamicObject(entity);
            copy.put("id", object.get("id"));
            for (String field : fields.split(",")) {
                copy.put(field.trim(), object.get(field.trim()));
            }
            return copy;
        }).toArray(DynamicObject[]::new);
    }

    /** The whole first matching object, as a cache holds it, or null. */
    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = Store.query(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
