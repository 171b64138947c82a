/*
 * Stand-in for the host platform: the metadata of an entity, here its fields by key.
 */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {

    private final Map<String, IDataEntityProperty> allFields;

    public MainEntityType(Map<String, IDataEntityProperty> allFields) {
        this.allFields = allFields;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }
}
