/* Stand-in for the platform: writes objects back to the store by id. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.save(object);
        }
    }
}
