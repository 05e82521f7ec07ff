/*
 * Stand-in for the platform's import screen. Arguments: form id (tda_liquiditybill or
 * tda_budgetbill), import type ("new" or another, e.g. "override"), KeyFields (comma-separated),
 * data file, rows file. Sets the data's user, imports the rows through the form's plug-in, then
 * prints each row's result and every bill of the form.
 */
package kd.bos.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.opplugin.sysimport.AbstractTmcBatchImportPlugin;
import kd.tmc.tda.opplugin.liquidity.LiquidityBatchImportOp;
import kd.tmc.tda.opplugin.synthsis.SynthsisBatchImportOp;

public final class ImportStart {
    private static final Map<String, Supplier<AbstractTmcBatchImportPlugin>> PLUGINS = Map.of(
        "tda_liquiditybill", LiquidityBatchImportOp::new, "tda_budgetbill", SynthsisBatchImportOp::new);

    private ImportStart() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 5 || !PLUGINS.containsKey(args[0])) {
            throw new IllegalArgumentException("arguments: tda_liquiditybill|tda_budgetbill importType KeyFields dataFile rowsFile");
        }
        RequestContext.get().setCurrUserId(Store.load(args[3]).getLong("user"));
        List<Map<String, Object>> results = run(args[0], args[1], args[2], readRows(args[4]));
        for (int i = 0; i < results.size(); i++) {
            Map<String, Object> result = results.get(i);
            System.out.println("row " + (i + 1) + ": " + ((boolean) result.get("success")
                ? "saved as bill " + result.get("id") : "refused: " + result.get("message")));
        }
        for (DynamicObject bill : Store.query(args[0])) {
            System.out.println("bill " + bill.get("id") + ":" + bill.entrySet().stream().filter(field -> !"id".equals(field.getKey()))
                .map(field -> " " + field.getKey() + "=" + (field.getValue() instanceof DynamicObject
                ? ((DynamicObject) field.getValue()).getString("number") : field.getValue())).collect(Collectors.joining()));
        }
    }

    /** The rows of a rows file, as the platform hands them to the plug-in. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> readRows(String file) throws IOException {
        return (List<Map<String, Object>>) (List<?>) JSON.parseArray(Files.readString(Path.of(file)), Feature.OrderedField);
    }

    /** Imports the rows into the form through its plug-in, as the user set in RequestContext. */
    public static List<Map<String, Object>> run(String form, String importType, String keyFields, List<Map<String, Object>> rows) {
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", importType);
        option.put("KeyFields", keyFields);
        return PLUGINS.get(form).get().importRows(form, rows, option);
    }
}
