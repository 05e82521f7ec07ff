/* Stand-in for the platform: the base currency stored with an org or an org view. */
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class AmountTransHelper {
    public static Long getOrgBaseCurrency(Long orgId) {
        return currency("bos_org", orgId);
    }

    public static Long getBaseCurrency(Long orgViewId) {
        return currency("fbd_companysysviewsch", orgViewId);
    }

    private static Long currency(String entity, Long id) {
        return Store.query(entity, new QFilter("id", "=", id)).get(0).getLong("currency");
    }
}
