/*
 * Asks the platform's licence service whether employees hold a licence for an entity. The answer
 * map holds "DATA" (infoType "FORBIDDEN" when some employee holds none, else "PASS", and the
 * certDetailMessage), "NEXISTID" (the employees without a licence) and "EXCEPTID" (the employees
 * whose check failed with an error). An id of 0 is no employee and is not asked about.
 */
package kd.tdc.tdcs.bussiness.domain.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TDCSCertCommonHelper {

    private static final Log LOG = LogFactory.getLog(TDCSCertCommonHelper.class);

    public static Map<String, Object> prepareVerifyCertCount(String certCode, String entityNumber, List<Long> employeeIds) {
        List<Long> notExistIds = new ArrayList<>();
        List<Long> exceptIds = new ArrayList<>();
        for (Long employeeId : employeeIds) {
            if (employeeId == null || employeeId == 0L) {
                continue;
            }
            try {
                if (!LicenseServiceHelper.hasLicense(certCode, entityNumber, employeeId)) {
                    notExistIds.add(employeeId);
                }
            } catch (RuntimeException e) {
                LOG.error("TDCSCertCommonHelper##prepareVerifyCertCount employee {} failed", employeeId, e);
                exceptIds.add(employeeId);
            }
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("infoType", notExistIds.isEmpty() ? "PASS" : "FORBIDDEN");
        data.put("certDetailMessage", ResManager.loadKDString("{0}名人员未分配许可。", "TDCSCertCommonHelper_0",
                "tdc-tdcs-business", notExistIds.size()));
        Map<String, Object> result = new HashMap<>(4);
        result.put("DATA", data);
        result.put("NEXISTID", notExistIds);
        result.put("EXCEPTID", exceptIds);
        return result;
    }
}
