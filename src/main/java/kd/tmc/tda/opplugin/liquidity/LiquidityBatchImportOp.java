/*
 * Checks each imported liquidity bill row (tda_liquiditybill) before the import base class writes
 * it, then resets the currency on the rows that were imported. beforeImportOp calls checkOrgView
 * before checkOrg. checkOrgView stores the loaded org view in orgViewDO, and checkOrg reads that
 * field to confirm the org belongs to the view, so swapping the two calls would drop the
 * membership check. Year and period arrive as text and are parsed to int. A "new" import rejects a
 * row whose view, org, year and period already exist, while any other import type must name all
 * four as key fields. afterImportOp then loads the bills that succeeded and sets each one's
 * currency to its org's base currency in one batch save.
 */
package kd.tmc.tda.opplugin.liquidity;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.opplugin.sysimport.AbstractTmcBatchImportPlugin;

public class LiquidityBatchImportOp extends AbstractTmcBatchImportPlugin {
    /**
     * Serves both as the field name in lookup filters and as the key in the maps that checkOrg and
     * checkOrgView return.
     */
    private static final String ID = "id";
    private static final String NUMBER = "number";

    /**
     * Accepts exactly four digits from 1900 to 2999. For example, "2024" matches as "20" plus
     * "24", while "1899" and "24" do not.
     */
    private static final String YEAR_REGEX = "^(19|2[0-9])[0-9]{2}$";
    private static final String PERIOD_REGEX = "^[1-9]|1[012]$";

    /**
     * Shared between the check methods for one row: checkOrgView overwrites it on every row, and
     * checkOrg reads it afterwards to test org membership.
     */
    private DynamicObject orgViewDO = null;

    @Override
    protected void beforeImportOp(Map<String, Object> rowdata, Map<String, Object> option) {
        // 校验组织视图
        Map<String, Object> orgViewMap = this.checkOrgView(rowdata);
        // 校验组织
        Map<String, Object> orgMap = this.checkOrg(rowdata);
        // 校验会计年度
        int accountYear = this.checkYear(rowdata);
        // 校验会计期间
        int accountPeriod = this.checkPeriod(rowdata);
        // Only the "new" import type runs the duplicate lookup; every other type goes to the
        // key-field check.
        String importType = this.getCurrentImportType();
        // 校验数据是否存在
        if ("new".equals(importType)) {            
            // Matches an existing bill on all four coordinates, using the ids resolved by the
            // checks above. For example, view 10, org 20, year 2024 and period 3 match only a bill
            // with exactly those values.
            QFilter qFilter = new QFilter("orgview.id", "=", orgViewMap.get(ID));
            qFilter.and("org.id", "=", orgMap.get(ID));
            qFilter.and("accountyear", "=", accountYear);
            qFilter.and("accountperiod", "=", accountPeriod);
            boolean exists = TmcDataServiceHelper.exists("tda_liquiditybill", new QFilter[] {qFilter});
            if (exists) {
                // 数据已存在。组织视图编码：“%1$s”，组织编码：“%2$s”，会计年度：“%3$s”，会计期间：“%4$s”。
                addErrMessage(ResManager.loadKDString("数据已存在。组织视图编码：“%1$s”，组织编码：“%2$s”，会计年度：“%3$s”，会计期间：“%4$s”。",
                    "LiquidityBatchImportOp_10", "tmc-tda-opplugin", new Object[]{orgViewMap.get(NUMBER) , orgMap.get(NUMBER) , accountYear, accountPeriod}));
            }
        } else {
            // An update import finds existing bills through the KeyFields option, a comma-separated
            // list of field names, which must name all four fields.
            List<String> keyFields = Arrays.asList(((String)option.get("KeyFields")).split(","));
            if (!(keyFields.contains("orgview") && keyFields.contains("org") && keyFields.contains("accountyear") && keyFields.contains("accountperiod"))) {
                // 更新已有数据时必需选择组织视图、组织、会计年度和会计期间。
                addErrMessage(ResManager.loadKDString("更新已有数据时必需选择组织视图、组织、会计年度和会计期间。",
                    "LiquidityBatchImportOp_11", "tmc-tda-opplugin", new Object[] {}));
            } 
        }
    }

    /**
     * Receives the base class's per-row results, keeps the ids of rows whose "success" flag is
     * true, and loads only the orgview, org and currency fields of those bills.
     */
    @Override
    protected void afterImportOp(List<Map<String, Object>> datas) {
        if (datas == null)
            return;
        // 如果导入操作是成功，更新币种
        List<Object> pkIds = datas.stream().filter(elem -> (boolean)elem.get("success"))
                                         .map(elem -> elem.get("id"))
                                         .collect(Collectors.toList());
        // 加载单据
        DynamicObject[] bills = TmcDataServiceHelper.load("tda_liquiditybill",
                "orgview,org,currency", new QFilter[] { new QFilter(ID, "in", pkIds) });
        // 更新单据币种
        for (DynamicObject bill : bills) {
            // The org reference comes from the fields selected in the load, which is why "org"
            // must be among them.
            DynamicObject org = bill.getDynamicObject("org");
            // 获取组织本位币
            Long baseCurrencyId = AmountTransHelper.getOrgBaseCurrency(org.getLong("id"));
            // Overwrites any currency given in the imported row with the org's base currency, so
            // the bill always follows its org.
            bill.set("currency", baseCurrencyId);
        }
        // 批量保存
        SaveServiceHelper.save(bills);
    }

    /**
     * Resolves the row's org by number, then checks three things in order: that the org exists,
     * that the current user holds the permission on tda_liquiditybill, and that the org belongs to
     * the view loaded earlier. It returns the org's id and number.
     */
    private Map<String, Object> checkOrg(Map<String, Object> rowdata) {
        JSONObject org = (JSONObject)rowdata.get("org");
        String orgNum = "";
        if (org == null) {
            // 组织不能为空。
            addErrMessage(ResManager.loadKDString("组织不能为空。", "LiquidityBatchImportOp_01", "tmc-tda-opplugin", new Object[] {}));
        } else {
            orgNum = org.getString(NUMBER);
        }
        // 查询此组织是否存在
        DynamicObject orgDO = TmcDataServiceHelper.loadSingleFromCache("bos_org", "id",
                new QFilter[] { new QFilter(NUMBER, "=", orgNum) });
        if (EmptyUtil.isEmpty(orgDO)) {
            // 此组织“%s”不存在。
            addErrMessage(ResManager.loadKDString("此组织“%s”不存在。", "LiquidityBatchImportOp_02", "tmc-tda-opplugin", new Object[] { orgNum }));
        }
        // The authorized org ids are fetched for each row for the current user, app "tda" and form
        // tda_liquiditybill, with the permission item id passed as given.
        Long currUserId = RequestContext.get().getCurrUserId();
        List<Long> permOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, "tda", "tda_liquiditybill",
                "4730fc9f000003ae");
        Long orgId = orgDO.getLong(ID);
        if (!permOrgList.contains(orgId)) {
            // 当前用户没有此组织“%s”权限，不允许导入。
            addErrMessage(ResManager.loadKDString("当前用户没有此组织“%s”权限，不允许导入。", "LiquidityBatchImportOp_03", "tmc-tda-opplugin", new Object[] {orgNum}));
        }
        // 组织是否不在组织视图中
        if (this.orgViewDO != null) {
            // The view's full org list is fetched for each row, and the org's id must appear in
            // it.
            Long orgViewId = this.orgViewDO.getLong(ID);
            List<Long> orgIdsByViewId = TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId);
            if (!orgIdsByViewId.contains(orgId)) {
                // 组织视图“%1$s”不包含此组织“%2$s”，不允许导入。
                addErrMessage(ResManager.loadKDString("组织视图“%1$s”不包含此组织“%2$s”，不允许导入。",
                    "LiquidityBatchImportOp_12", "tmc-tda-opplugin", new Object[] {this.orgViewDO.getString(NUMBER), orgNum}));
            }
        }

        // Only two entries are stored; beforeImportOp uses id in the duplicate filter and number
        // in the error text.
        Map<String, Object> result = new HashMap<>(4);
        result.put(ID, orgId);
        result.put(NUMBER, orgNum);
        return result;
    }
    
    /**
     * Resolves the org view by number, stores it in orgViewDO for checkOrg, and checks that its id
     * is among the views the current user is authorized for. It returns the view's id and the
     * number as typed.
     */
    private Map<String, Object> checkOrgView(Map<String, Object> rowdata) {
        JSONObject orgView = (JSONObject)rowdata.get("orgview");
        String orgViewNum = "";
        if (orgView == null) {
            // 组织视图不能为空。
            addErrMessage(ResManager.loadKDString("组织视图不能为空。",
                "LiquidityBatchImportOp_04", "tmc-tda-opplugin", new Object[] {}));
        } else {
            orgViewNum = orgView.getString(NUMBER);
        }
        
        // 组织视图是否存在        
        this.orgViewDO = TmcDataServiceHelper.loadSingleFromCache("fbd_companysysviewsch", ID,
                new QFilter[] { new QFilter(NUMBER, "=", orgViewNum) });
        if (EmptyUtil.isEmpty(this.orgViewDO)) {
            // 组织视图“%s”不存在。
            addErrMessage(ResManager.loadKDString("组织视图“%s”不存在。", "LiquidityBatchImportOp_05", "tmc-tda-opplugin", new Object[] { orgViewNum }));
        }
        // 组织视图是否有权限
        DataSet ds = TmcOrgDataHelper.getAuthorizedBankOrgViewDataSet(RequestContext.get().getCurrUserId());
        // The authorized views come back as a DataSet, so their ids are copied into a set, and the
        // DataSet closed, before the single membership test.
        Set<Long> ids = new HashSet<>(16);
        while (ds.hasNext()) {
            ids.add(ds.next().getLong(ID));
        }
        ds.close();
        // Compares the loaded view's id against the authorized ids gathered above.
        if (!ids.contains(this.orgViewDO.getLong("id"))) {
            // 当前用户没有此组织视图“%s”权限，不允许导入。
            addErrMessage(ResManager.loadKDString("当前用户没有此组织视图“%s”权限，不允许导入。",
                "LiquidityBatchImportOp_13", "tmc-tda-opplugin", new Object[] { this.orgViewDO.getString(NUMBER) }));
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put(ID, this.orgViewDO.getLong(ID));
        result.put(NUMBER, orgViewNum);
        return result;
    }
    
    /**
     * Reads the year as text, reports a blank or badly formed value, and returns Integer.parseInt
     * of the text. For example, "2023" returns 2023.
     */
    private int checkYear(Map<String, Object> rowdata) {
        String accountYear = (String)rowdata.get("accountyear");
        if (EmptyUtil.isEmpty(accountYear)) {
            // 会计年度不能为空。
            addErrMessage(ResManager.loadKDString("会计年度不能为空。",
                "LiquidityBatchImportOp_06", "tmc-tda-opplugin", new Object[] {}));
        } 
        if (!accountYear.matches(YEAR_REGEX)) {
            // 会计年度“%s”格式不正确。
            addErrMessage(ResManager.loadKDString("会计年度“%s”格式不正确。", "LiquidityBatchImportOp_07", "tmc-tda-opplugin", new Object[] { accountYear }));
        }
        return Integer.parseInt(accountYear);
    }

    /**
     * Checks the accounting period the same way as the year, against PERIOD_REGEX, and parses it.
     * For example, "12" returns 12.
     */
    private int checkPeriod(Map<String, Object> rowdata) {
        String accountPeriod = (String)rowdata.get("accountperiod");
        if (EmptyUtil.isEmpty(accountPeriod)) {
            // 会计期间不能为空。
            addErrMessage(ResManager.loadKDString("会计期间不能为空。",
                "LiquidityBatchImportOp_08", "tmc-tda-opplugin", new Object[] {}));
        } 
        if (!accountPeriod.matches(PERIOD_REGEX)) {
            // 会计期间“%s”格式不正确。
            addErrMessage(ResManager.loadKDString("会计期间“%s”格式不正确。", "LiquidityBatchImportOp_09", "tmc-tda-opplugin", new Object[] { accountPeriod }));
        }
        return Integer.parseInt(accountPeriod);
    }
}
