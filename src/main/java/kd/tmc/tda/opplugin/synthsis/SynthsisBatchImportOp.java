/*
 * Checks each imported budget bill row (tda_budgetbill) keyed by org view, org and budget year,
 * then resets its currency after import. beforeImportOp resolves the org and then the org view,
 * each independently, with no state shared between them and no check that the org belongs to the
 * view. A "new" import rejects a row whose view, org and year already exist, while other import
 * types must name all three as key fields. afterImportOp sets each imported bill's currency to the
 * base currency of its org view rather than of its org.
 */
package kd.tmc.tda.opplugin.synthsis;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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

public class SynthsisBatchImportOp extends AbstractTmcBatchImportPlugin {
    private static final String ID = "id";
    private static final String NUMBER = "number";

    /**
     * Accepts years 1900 to 2999 written as four digits. For example, "2025" passes, while "25"
     * and "3000" fail.
     */
    private static final String YEAR_REGEX = "^(19|2[0-9])[0-9]{2}$";

    @Override
    protected void beforeImportOp(Map<String, Object> rowdata, Map<String, Object> option) {
        // 校验组织
        Map<String, Object> orgMap = this.checkOrg(rowdata);
        // 校验组织视图
        Map<String, Object> orgViewMap = this.checkOrgView(rowdata);
        // 校验预算年份
        int budgetYear = this.checkYear(rowdata);
        // A "new" import triggers the duplicate lookup, and any other type goes to the KeyFields
        // check.
        String importType = this.getCurrentImportType();
        // 校验数据是否存在
        if ("new".equals(importType)) {            
            // Matches existing budget bills on view, org and budget year. The value compared to
            // budgetyear is the parsed int returned by checkYear.
            QFilter qFilter = new QFilter("orgview.id", "=", orgViewMap.get(ID));
            qFilter.and("org.id", "=", orgMap.get(ID));
            qFilter.and("budgetyear", "=", budgetYear);
            boolean exists = TmcDataServiceHelper.exists("tda_budgetbill", new QFilter[] {qFilter});
            if (exists) {
                // 数据已存在。组织视图编码：“%1$s”，组织编码：“%2$s”，预算年份：“%3$s”。
                addErrMessage(ResManager.loadKDString("数据已存在。组织视图编码：“%1$s”，组织编码：“%2$s”，预算年份：“%3$s”。",
                    "SynthsisBatchImportOp_03", "tmc-tda-opplugin", new Object[]{orgViewMap.get(NUMBER) , orgMap.get(NUMBER) , budgetYear}));
            }
        } else {
            // The KeyFields option is a comma-separated list of field names, and each required
            // field name must be among them.
            List<String> keyFields = Arrays.asList(((String)option.get("KeyFields")).split(","));
            if (!(keyFields.contains("orgview") && keyFields.contains("org") && keyFields.contains("budgetyear"))) {
                // 更新已有数据时必须选择组织视图、组织、预算年份。
                addErrMessage(ResManager.loadKDString("更新已有数据时必须选择组织视图、组织、预算年份。",
                    "SynthsisBatchImportOp_04", "tmc-tda-opplugin", new Object[] {}));
            } 
        }
    }

    /**
     * Keeps the ids of rows marked "success", loads their orgview and currency, and saves all the
     * updated bills in a single call.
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
        DynamicObject[] bills = TmcDataServiceHelper.load("tda_budgetbill",
                "orgview,currency", new QFilter[] { new QFilter(ID, "in", pkIds) });
        // 更新单据币种
        for (DynamicObject bill : bills) {
            // The currency comes from the org view, so only orgview and currency are selected when
            // the bills are loaded.
            DynamicObject orgView = bill.getDynamicObject("orgview");
            // 获取组织视图本位币
            Long baseCurrencyId = AmountTransHelper.getBaseCurrency(orgView.getLong("id"));
            bill.set("currency", baseCurrencyId);
        }
        // 批量保存
        SaveServiceHelper.save(bills);
    }

    /**
     * Resolves the org by number and checks that it exists and that the current user is authorized
     * for it, returning its id and number. The messages reuse the LiquidityBatchImportOp resource
     * keys.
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
        Long currUserId = RequestContext.get().getCurrUserId();
        // Permission is looked up against the tda_liquiditybill form in app "tda", with the
        // permission item id passed as given.
        List<Long> permOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, "tda", "tda_liquiditybill",
                "4730fc9f000003ae");
        Long orgId = orgDO.getLong(ID);
        if (!permOrgList.contains(orgId)) {
            // 当前用户没有此组织“%s”权限，不允许导入。
            addErrMessage(ResManager.loadKDString("当前用户没有此组织“%s”权限，不允许导入。", "LiquidityBatchImportOp_03", "tmc-tda-opplugin", new Object[] {orgNum}));
        }
        // beforeImportOp uses the id in the duplicate filter and the number in the error message.
        Map<String, Object> result = new HashMap<>(4);
        result.put(ID, orgId);
        result.put(NUMBER, orgNum);
        return result;
    }
    
    /**
     * Resolves the org view by number and reports when it is missing or not found. Unlike the
     * liquidity import, it does not check the user's permission on the view.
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
        DynamicObject orgViewDO = TmcDataServiceHelper.loadSingleFromCache("fbd_companysysviewsch", ID,
                new QFilter[] { new QFilter(NUMBER, "=", orgViewNum) });
        // Reports an error when no view carries the typed number.
        if (EmptyUtil.isEmpty(orgViewDO)) {
            // 组织视图“%s”不存在。
            addErrMessage(ResManager.loadKDString("组织视图“%s”不存在。", "LiquidityBatchImportOp_05", "tmc-tda-opplugin", new Object[] { orgViewNum }));
        }
        // The returned id comes from the loaded view, and the number is the text from the row.
        Map<String, Object> result = new HashMap<>(4);
        result.put(ID, orgViewDO.getLong(ID));
        result.put(NUMBER, orgViewNum);
        return result;
    }
    
    /**
     * Reads the budgetyear column as text, reports a blank or badly formed value, and parses it.
     * For example, "2025" returns 2025.
     */
    private int checkYear(Map<String, Object> rowdata) {
        String budgetYear = (String)rowdata.get("budgetyear");
        if (EmptyUtil.isEmpty(budgetYear)) {
            // 预算年份不能为空。
            addErrMessage(ResManager.loadKDString("预算年份不能为空。",
                "SynthsisBatchImportOp_01", "tmc-tda-opplugin", new Object[] {}));
        } 
        // The value is tested against YEAR_REGEX, so only four-digit years from 1900 to 2999 pass.
        if (!budgetYear.matches(YEAR_REGEX)) {
            // 预算年份“%s”格式不正确。
            addErrMessage(ResManager.loadKDString("预算年份“%s”格式不正确。", "SynthsisBatchImportOp_02", "tmc-tda-opplugin", new Object[] { budgetYear }));
        }
        return Integer.parseInt(budgetYear);
    }
}
