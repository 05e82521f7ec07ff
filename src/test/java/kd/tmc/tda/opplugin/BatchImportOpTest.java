/*
 * Drives the liquidity and budget import plug-ins through ImportStart.run on the store, then
 * checks each row's success flag or refusal message and the bills left in the store. Each test
 * first reloads the store from stubs/data.json and sets the request's user from it, so every test
 * starts from the same bills and ids. The helpers build rows in the shape readRows gives, with
 * view and org as {"number": ...} references. Results and bills are turned into strings so that
 * one assertEquals can compare them.
 */
package kd.tmc.tda.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.stub.ImportStart;
import kd.bos.stub.Store;

/** Runs both plug-ins through the platform stand-in's import on the sample data in stubs/. */
class BatchImportOpTest {
    private static final String LIQUIDITY = "tda_liquiditybill";
    private static final String BUDGET = "tda_budgetbill";
    /**
     * Passed as the KeyFields option: importRows splits them on commas and joins one "=" condition
     * per field, so an update needs a stored bill equal on all four.
     */
    private static final String LIQUIDITY_KEYS = "orgview,org,accountyear,accountperiod";
    private static final String BUDGET_KEYS = "orgview,org,budgetyear";

    @BeforeEach
    void loadSampleData() throws IOException {
        // Store.load clears the store and resets lastId to the highest id across every entity in
        // the file, so new bills get the same ids in each test. Setting the user here affects
        // every import that follows.
        RequestContext.get().setCurrUserId(Store.load("stubs/data.json").getLong("user"));
    }

    @Test
    void liquidityNewImportSavesPassingRowsWithTheirOrgsCurrency() throws IOException {
        // The row outcomes are listed in row order; only the first two rows of the sample pass as
        // new bills.
        assertEquals("[true, true, false, false, false, false, false]", outcomes(ImportStart.run(LIQUIDITY, "new", "", sample("liquidity"))));
        // The ids of the new bills are 42 and 43, so lastId was 41 after the load. The currency
        // column shows 1 and 2 for the rows of O1 and O2, while bill 31 keeps 9.
        assertEquals("[31 O1 2024 9, 42 O1 2025 1, 43 O2 2025 2]", bills(LIQUIDITY, "accountyear"));
        // DataSet counts its open cursors in a static field that Store.load never resets, so any
        // cursor left unclosed, in this test or an earlier one, makes this nonzero.
        assertEquals(0, DataSet.openCursors());
    }

    @Test
    void liquidityUpdateImportUpdatesTheBillItsKeyFieldsFind() throws IOException {
        // With update keys, the third row now passes because a stored bill matches it.
        assertEquals("[true, true, true, false, false, false, false]", outcomes(ImportStart.run(LIQUIDITY, "override", LIQUIDITY_KEYS, sample("liquidity"))));
        // Bill 31 keeps its id and takes the row's currency, 9 becoming 1. The row's fields are
        // written over the stored bill rather than added as a fourth bill.
        assertEquals("[31 O1 2024 1, 42 O1 2025 1, 43 O2 2025 2]", bills(LIQUIDITY, "accountyear"));
    }

    @Test
    void budgetNewImportSavesPassingRowsWithTheirViewsCurrency() throws IOException {
        assertEquals("[true, true, false, false, false]", outcomes(ImportStart.run(BUDGET, "new", "", sample("budget"))));
        assertEquals("[41 O1 2024 9, 42 O2 2025 5, 43 O3 2025 6]", bills(BUDGET, "budgetyear"));
    }

    @Test
    void budgetUpdateImportUpdatesTheBillItsKeyFieldsFind() throws IOException {
        assertEquals("[true, true, true, false, false]", outcomes(ImportStart.run(BUDGET, "override", BUDGET_KEYS, sample("budget"))));
        // Here bill 41 changes currency from 9 to 5 under the same id.
        assertEquals("[41 O1 2024 5, 42 O2 2025 5, 43 O3 2025 6]", bills(BUDGET, "budgetyear"));
    }

    @Test
    void liquidityRefusesEachFaultyRowWithItsMessageAndSavesNone() {
        // Each row trips one check. The last two rows are identical: the first is saved before the
        // second is checked, so the second is refused as existing data.
        List<Map<String, Object>> results = ImportStart.run(LIQUIDITY, "new", "", List.of(
            liquidityRow(null, "O1", "2025", "1"),
            liquidityRow("V9", "O1", "2025", "1"),
            liquidityRow("V2", "O3", "2025", "1"),
            liquidityRow("V1", null, "2025", "1"),
            liquidityRow("V1", "O9", "2025", "1"),
            liquidityRow("V1", "O4", "2025", "1"),
            liquidityRow("V1", "O3", "2025", "1"),
            liquidityRow("V1", "O1", "", "1"),
            liquidityRow("V1", "O1", "1899", "1"),
            liquidityRow("V1", "O1", "2025", ""),
            liquidityRow("V1", "O1", "2025", "0"),
            liquidityRow("V1", "O1", "2024", "1"),
            liquidityRow("V1", "O2", "2025", "3"),
            liquidityRow("V1", "O2", "2025", "3")));
        // The saved row has no "message" key, hence the null in its position.
        assertEquals(Arrays.asList("组织视图不能为空。", "组织视图“V9”不存在。", "当前用户没有此组织视图“V2”权限，不允许导入。",
            "组织不能为空。", "此组织“O9”不存在。", "当前用户没有此组织“O4”权限，不允许导入。", "组织视图“V1”不包含此组织“O3”，不允许导入。",
            "会计年度不能为空。", "会计年度“1899”格式不正确。", "会计期间不能为空。", "会计期间“0”格式不正确。",
            "数据已存在。组织视图编码：“V1”，组织编码：“O1”，会计年度：“2024”，会计期间：“1”。", null,
            "数据已存在。组织视图编码：“V1”，组织编码：“O2”，会计年度：“2025”，会计期间：“3”。"), messages(results));
        // Only the first of the two identical rows is stored, as bill 42.
        assertEquals("[31 O1 2024 9, 42 O2 2025 2]", bills(LIQUIDITY, "accountyear"));
    }

    @Test
    void budgetRefusesEachFaultyRowWithItsMessageAndSavesNone() {
        // Unlike the liquidity rows, a row here with both view and org given reports the org check
        // first, so org faults lead the list.
        List<Map<String, Object>> results = ImportStart.run(BUDGET, "new", "", List.of(
            budgetRow("V1", null, "2025"),
            budgetRow("V1", "O9", "2025"),
            budgetRow("V1", "O4", "2025"),
            budgetRow(null, "O1", "2025"),
            budgetRow("V9", "O1", "2025"),
            budgetRow("V1", "O1", ""),
            budgetRow("V1", "O1", "25"),
            budgetRow("V1", "O1", "2024"),
            budgetRow("V1", "O2", "2026"),
            budgetRow("V1", "O2", "2026")));
        assertEquals(Arrays.asList("组织不能为空。", "此组织“O9”不存在。", "当前用户没有此组织“O4”权限，不允许导入。",
            "组织视图不能为空。", "组织视图“V9”不存在。", "预算年份不能为空。", "预算年份“25”格式不正确。",
            "数据已存在。组织视图编码：“V1”，组织编码：“O1”，预算年份：“2024”。", null,
            "数据已存在。组织视图编码：“V1”，组织编码：“O2”，预算年份：“2026”。"), messages(results));
        // The first 2026 row becomes bill 42; its repeat is refused.
        assertEquals("[41 O1 2024 9, 42 O2 2026 5]", bills(BUDGET, "budgetyear"));
    }

    /**
     * Both forms refuse a row when their KeyFields leave out "org", even when the row itself is
     * valid.
     */
    @Test
    void updateImportsRefuseEveryRowWhenKeyFieldsLackTheOrg() {
        assertEquals(Arrays.asList("更新已有数据时必需选择组织视图、组织、会计年度和会计期间。"),
            messages(ImportStart.run(LIQUIDITY, "override", "orgview,accountyear,accountperiod", List.of(liquidityRow("V1", "O1", "2024", "1")))));
        assertEquals(Arrays.asList("更新已有数据时必须选择组织视图、组织、预算年份。"),
            messages(ImportStart.run(BUDGET, "override", "orgview,budgetyear", List.of(budgetRow("V1", "O1", "2024")))));
        // Neither refused update touched the stored bills.
        assertEquals("[31 O1 2024 9]", bills(LIQUIDITY, "accountyear"));
        assertEquals("[41 O1 2024 9]", bills(BUDGET, "budgetyear"));
    }

    private static List<Map<String, Object>> sample(String name) throws IOException {
        // The path is relative to the working directory, like the data file loaded before each
        // test.
        return ImportStart.readRows("stubs/" + name + "-rows.json");
    }

    private static Map<String, Object> liquidityRow(String view, String org, String year, String period) {
        // Passing a null year leaves "budgetyear" out of the row; the liquidity fields are then
        // set even when null or empty.
        JSONObject row = budgetRow(view, org, null);
        row.put("accountyear", year);
        row.put("accountperiod", period);
        return row;
    }

    private static JSONObject budgetRow(String view, String org, String year) {
        JSONObject row = new JSONObject();
        if (view != null) {
            // A JSONObject, not a plain Map: Store.resolve only replaces a field that is a
            // JSONObject, turning its "number" into the stored object or null. A null argument
            // leaves the key out altogether.
            row.put("orgview", new JSONObject(Map.of("number", view)));
        }
        if (org != null) {
            row.put("org", new JSONObject(Map.of("number", org)));
        }
        if (year != null) {
            row.put("budgetyear", year);
        }
        return row;
    }

    private static String outcomes(List<Map<String, Object>> results) {
        // Rows without a "success" key would print as null.
        return results.stream().map(result -> result.get("success")).collect(Collectors.toList()).toString();
    }

    private static List<Object> messages(List<Map<String, Object>> results) {
        // A row that passed has no message, so its entry is null.
        return results.stream().map(result -> result.get("message")).collect(Collectors.toList());
    }

    /** Each bill of the form as "id org year currency". */
    private static String bills(String form, String yearField) {
        // Store.query with no filters gives every bill of the form in insertion order. Org must
        // have resolved to a stored object, or the getDynamicObject call fails on null.
        return Store.query(form).stream().map(bill -> bill.get("id") + " " + bill.getDynamicObject("org").getString("number")
            + " " + bill.get(yearField) + " " + bill.get("currency")).collect(Collectors.toList()).toString();
    }
}
