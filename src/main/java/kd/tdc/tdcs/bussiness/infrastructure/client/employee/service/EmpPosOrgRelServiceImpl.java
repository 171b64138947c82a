/*
 * IEmpPosOrgRelService on the stored employment relations (hrpi_empposorgrel).
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EmpPosOrgRelServiceImpl implements IEmpPosOrgRelService {

    @Override
    public Map<Long, DynamicObject> getEmpIdPosDysDyMappingById(String fields, Set<Long> ids) {
        // Loads the relations whose id is in ids, with only the given fields, and keys them by id.
        // Ids that are not stored are left out, and because toMap has no merge function, a
        // repeated id would throw IllegalStateException.
        return Arrays.stream(BusinessDataServiceHelper.load("hrpi_empposorgrel", fields,
                        new QFilter[]{new QFilter("id", "in", ids)}))
                .collect(Collectors.toMap(relation -> relation.getLong("id"), relation -> relation));
    }
}
