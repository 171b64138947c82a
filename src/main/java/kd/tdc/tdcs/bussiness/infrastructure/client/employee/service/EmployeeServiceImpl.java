/*
 * IEmployeeService on the stored employees (hrpi_employee).
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EmployeeServiceImpl implements IEmployeeService {

    @Override
    public Map<Long, Map<String, Object>> getCardField(List<Long> employeeIds) {
        // Only stored employees get an entry; a requested id with no record is absent from the
        // map, not mapped to an empty one.
        Map<Long, Map<String, Object>> cardFields = new HashMap<>(16);
        for (DynamicObject employee : BusinessDataServiceHelper.load("hrpi_employee", "id,country",
                new QFilter[]{new QFilter("id", "in", employeeIds)})) {
            Map<String, Object> fields = new HashMap<>(4);
            // The map holds only the id of the employee's country, under the key country_id; only
            // id and country are loaded for this.
            fields.put("country_id", employee.get("country.id"));
            cardFields.put(employee.getLong("id"), fields);
        }
        return cardFields;
    }
}
