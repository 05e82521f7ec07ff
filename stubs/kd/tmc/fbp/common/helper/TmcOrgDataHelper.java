/* Stand-in for the platform: org and org view grants and view memberships, read from the store. */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class TmcOrgDataHelper {
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entity, String permItemId) {
        return ids(Store.query("orggrants", new QFilter("user", "=", userId).and("app", "=", appId)
            .and("form", "=", entity).and("permitem", "=", permItemId)), "orgs");
    }

    public static List<Long> getAllOrgIdsByViewId(Long orgViewId) {
        return ids(Store.query("fbd_companysysviewsch", new QFilter("id", "=", orgViewId)), "orgs");
    }

    public static DataSet getAuthorizedBankOrgViewDataSet(Long userId) {
        List<Long> viewIds = ids(Store.query("viewgrants", new QFilter("user", "=", userId)), "views");
        return new DataSet(Store.query("fbd_companysysviewsch", new QFilter("id", "in", viewIds)).stream()
            .map(Row::new).collect(Collectors.toList()));
    }

    private static List<Long> ids(List<DynamicObject> objects, String field) {
        return objects.stream().flatMap(object -> ((List<?>) object.get(field)).stream())
            .map(id -> ((Number) id).longValue()).collect(Collectors.toList());
    }
}
