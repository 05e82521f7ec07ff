/*
 * Stand-in for the platform: one object of an entity, its field values by name. A reference field
 * holds the referenced object.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class DynamicObject extends LinkedHashMap<String, Object> {
    private final String entityName;

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void set(String field, Object value) {
        put(field, value);
    }

    public long getLong(String field) {
        Object value = get(field);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public DynamicObject getDynamicObject(String field) {
        return (DynamicObject) get(field);
    }
}
