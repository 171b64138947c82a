/*
 * Reads employment relations (hrpi_empposorgrel: employee, adminorg, position, job) by id.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEmpPosOrgRelService {

    static IEmpPosOrgRelService getInstance() {
        return new EmpPosOrgRelServiceImpl();
    }

    /** The stored employment relations with these ids, keyed by id. */
    Map<Long, DynamicObject> getEmpIdPosDysDyMappingById(String fields, Set<Long> ids);
}
