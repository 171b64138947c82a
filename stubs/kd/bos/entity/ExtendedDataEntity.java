/*
 * Stand-in for the host platform: a record as a validator sees it.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String property) {
        return dataEntity.get(property);
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}
