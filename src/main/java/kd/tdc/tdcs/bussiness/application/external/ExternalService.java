/*
 * The lookups this module makes in other modules' data, for the tenure relations.
 */
package kd.tdc.tdcs.bussiness.application.external;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmpPosOrgRelService;

public class ExternalService {

    /** The stored employment relations with these ids, keyed by id. */
    public Map<Long, DynamicObject> getEmpPosOrgRel(String fields, List<Long> ids) {
        return IEmpPosOrgRelService.getInstance().getEmpIdPosDysDyMappingById(fields, new HashSet<>(ids));
    }
}
