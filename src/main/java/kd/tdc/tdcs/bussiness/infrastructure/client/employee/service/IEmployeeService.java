/*
 * Reads employees' card fields, keyed by employee id.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.List;
import java.util.Map;

public interface IEmployeeService {

    static IEmployeeService getInstance() {
        return new EmployeeServiceImpl();
    }

    /**
     * @param employeeIds the employees asked for
     * @return for each of them that is stored, its card fields ("country_id": the id of its country)
     */
    Map<Long, Map<String, Object>> getCardField(List<Long> employeeIds);
}
