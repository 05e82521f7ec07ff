/*
 * Stand-in for the platform's database: the objects of each entity, in memory, filled from a JSON
 * data file (stubs/data.json). A reference field given as {"number": ...} holds the object of that
 * number: org from bos_org, orgview from fbd_companysysviewsch.
 */
package kd.bos.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, String> REFERENCES = Map.of("org", "bos_org", "orgview", "fbd_companysysviewsch");
    private static final Map<String, List<DynamicObject>> OBJECTS = new HashMap<>();
    private static long lastId;

    private Store() {
    }

    /** Fills the store anew from the data file, whose every list is an entity, and gives the file's content. */
    public static JSONObject load(String file) throws IOException {
        JSONObject data = JSON.parseObject(Files.readString(Path.of(file)), Feature.OrderedField);
        OBJECTS.clear();
        lastId = 0;
        data.forEach((entity, objects) -> {
            if (objects instanceof List) {
                for (Object values : (List<?>) objects) {
                    DynamicObject object = new DynamicObject(entity);
                    object.putAll((JSONObject) values);
                    OBJECTS.computeIfAbsent(entity, name -> new ArrayList<>()).add(object);
                    lastId = Math.max(lastId, object.getLong("id"));
                }
            }
        });
        OBJECTS.values().forEach(objects -> objects.forEach(Store::resolve));
        return data;
    }

    /** Puts in place of each reference given as {"number": ...} the object of that number, or null. */
    public static DynamicObject resolve(DynamicObject object) {
        REFERENCES.forEach((field, entity) -> {
            if (object.get(field) instanceof JSONObject) {
                Object number = ((JSONObject) object.get(field)).get("number");
                List<DynamicObject> found = query(entity, new QFilter("number", "=", number));
                object.put(field, found.isEmpty() ? null : found.get(0));
            }
        });
        return object;
    }

    public static List<DynamicObject> query(String entity, QFilter... filters) {
        return OBJECTS.getOrDefault(entity, List.of()).stream()
            .filter(object -> Arrays.stream(filters).allMatch(filter -> filter.test(object)))
            .collect(Collectors.toList());
    }

    /** Writes the object's fields over the stored object of its id, or inserts it, with a fresh id if it has none. */
    public static void save(DynamicObject object) {
        List<DynamicObject> stored = query(object.getEntityName(), new QFilter("id", "=", object.get("id")));
        if (stored.isEmpty()) {
            object.putIfAbsent("id", ++lastId);
            OBJECTS.computeIfAbsent(object.getEntityName(), name -> new ArrayList<>()).add(object);
        } else {
            stored.get(0).putAll(object);
        }
    }
}
