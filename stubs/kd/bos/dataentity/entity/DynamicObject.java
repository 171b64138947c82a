/*
 * Stand-in for the host platform: one record of an entity, its properties held by name. A dotted
 * path reads through references ("employee.id", "commrole.name"); a reference is held either as
 * a DynamicObject or as a bare id, and for a bare id "x.id" is the id itself while any other
 * "x.f" reads f from the stored record with that id. A null on the way reads as null.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {

    private final String entityNumber;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        Object ref = values.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get(rest);
        }
        if (ref == null || "id".equals(rest)) {
            return ref;
        }
        DynamicObject stored = BusinessDataServiceHelper.findById(((Number) ref).longValue());
        return stored == null ? null : stored.get(rest);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof String) {
            return Long.parseLong((String) value);
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof String) {
            return "1".equals(value) || Boolean.parseBoolean((String) value);
        }
        return Boolean.TRUE.equals(value);
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        if (value instanceof Number) {
            return BusinessDataServiceHelper.findById(((Number) value).longValue());
        }
        return (DynamicObject) value;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, DynamicObjectCollection::new);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** A copy whose entry rows are copied too; referenced records stay shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityNumber);
        values.forEach((name, value) -> copy.values.put(name,
                value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).copy() : value));
        return copy;
    }

    /** The property values, for the stand-in's own reference check on delete. */
    public Iterable<Object> values() {
        return values.values();
    }
}
