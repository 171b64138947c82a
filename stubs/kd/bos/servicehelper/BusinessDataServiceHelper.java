/*
 * Stand-in for the host platform's data service: an in-memory store of records by entity number.
 * load returns copies of the stored records that match every filter, in the order they were first
 * stored, so a change reaches the store only through save. Ids are unique across all entities, as
 * the platform's id generator makes them, so a record can also be found by its id alone.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();
    private static final Map<Long, DynamicObject> BY_ID = new ConcurrentHashMap<>();
    private static long lastId = 100000L;

    public static DynamicObject[] load(String entityNumber, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        synchronized (STORE) {
            for (DynamicObject stored : STORE.getOrDefault(entityNumber, new LinkedHashMap<>()).values()) {
                if (Arrays.stream(filters).allMatch(filter -> filter.test(stored))) {
                    found.add(stored.copy());
                }
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(entityNumber);
    }

    public static void save(DynamicObject[] dataEntities) {
        synchronized (STORE) {
            for (DynamicObject dataEntity : dataEntities) {
                long id = dataEntity.getLong("id");
                if (id == 0L) {
                    id = ++lastId;
                    dataEntity.set("id", id);
                }
                lastId = Math.max(lastId, id);
                DynamicObject stored = dataEntity.copy();
                STORE.computeIfAbsent(dataEntity.getEntityNumber(), key -> new LinkedHashMap<>()).put(id, stored);
                BY_ID.put(id, stored);
            }
        }
    }

    /** The stand-in's own: removes stored records, as the runner's delete does. */
    public static void delete(DynamicObject[] dataEntities) {
        synchronized (STORE) {
            for (DynamicObject dataEntity : dataEntities) {
                long id = dataEntity.getLong("id");
                STORE.getOrDefault(dataEntity.getEntityNumber(), new LinkedHashMap<>()).remove(id);
                BY_ID.remove(id);
            }
        }
    }

    /** The stand-in's own: the stored record with this id, of any entity, or null. */
    public static DynamicObject findById(long id) {
        return BY_ID.get(id);
    }

    /** The stand-in's own: empties the store, so each run starts from nothing. */
    public static void clear() {
        synchronized (STORE) {
            STORE.clear();
            BY_ID.clear();
        }
    }
}
