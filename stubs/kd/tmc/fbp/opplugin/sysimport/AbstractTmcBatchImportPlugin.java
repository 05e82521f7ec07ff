/*
 * Stand-in for the platform's batch import: importRows plays the import of rows into one form,
 * calling the plug-in's two hooks where the platform does.
 */
package kd.tmc.fbp.opplugin.sysimport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public abstract class AbstractTmcBatchImportPlugin {
    private String importType;

    protected abstract void beforeImportOp(Map<String, Object> rowdata, Map<String, Object> option);

    protected abstract void afterImportOp(List<Map<String, Object>> datas);

    /** Refuses the current row with the message: the row goes no further. */
    protected void addErrMessage(String message) {
        throw new RowRefused(message);
    }

    protected String getCurrentImportType() {
        return importType;
    }

    /**
     * Imports the rows into the form, with option "importtype" ("new" inserts each row that passes;
     * any other type updates the bill whose "KeyFields", comma-separated, equal the row's, or inserts
     * it where there is none). Gives each row's result: success, and the bill's id or the message.
     */
    public List<Map<String, Object>> importRows(String form, List<Map<String, Object>> rows, Map<String, Object> option) {
        importType = (String) option.get("importtype");
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> result = new LinkedHashMap<>();
            try {
                beforeImportOp(row, option);
                DynamicObject bill = new DynamicObject(form);
                bill.putAll(row);
                Store.resolve(bill);
                if (!"new".equals(importType)) {
                    QFilter keys = null;
                    for (String field : ((String) option.get("KeyFields")).split(",")) {
                        keys = keys == null ? new QFilter(field, "=", bill.get(field)) : keys.and(field, "=", bill.get(field));
                    }
                    Store.query(form, keys).stream().findFirst().ifPresent(old -> bill.set("id", old.get("id")));
                }
                Store.save(bill);
                result.put("success", true);
                result.put("id", bill.get("id"));
            } catch (RowRefused e) {
                result.put("success", false);
                result.put("message", e.getMessage());
            }
            results.add(result);
        }
        afterImportOp(results);
        return results;
    }

    private static class RowRefused extends RuntimeException {
        RowRefused(String message) {
            super(message);
        }
    }
}
