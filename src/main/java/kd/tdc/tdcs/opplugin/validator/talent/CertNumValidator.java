/*
 * Checks talent-file records against a certificate count limit for the employees they concern.
 * Only records that have no end date, or whose end date is after today, are checked. The code maps
 * each record's employee-position relation to an employee id and sends the distinct ids to the
 * certificate helper in one call. It reads two outcomes from the result, a forbidden state and a
 * list of excepted ids, and each outcome puts an error on every checked record, not only on the
 * records whose employees caused it.
 */
package kd.tdc.tdcs.opplugin.validator.talent;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.tdcs.bussiness.domain.license.TDCSCertCommonHelper;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmpPosOrgRelService;
import kd.tdc.tdcs.enums.talentfile.InsertTalentFileErrorEnum;

public class CertNumValidator extends HRDataBaseValidator {
    private static final Log LOG = LogFactory.getLog(CertNumValidator.class);
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();

        Date currentDate = HRDateTimeUtils.getNowDate();

        // Records whose end date is today or earlier are left out here, so they never get an error
        // from this validator.
        List<ExtendedDataEntity> checkedDataEntities = Arrays.stream(dataEntities)
                .filter(
                 x ->
                    null == x.getDataEntity().getDate("enddate")
                            || x.getDataEntity().getDate("enddate").after(currentDate)
        ).collect(Collectors.toList());

        // Collected into a set, so two records on the same relation cause only one lookup.
        Set<Long> empposrelIds = checkedDataEntities
                .stream()
                .map(x -> x.getDataEntity().getLong("empposrel.id"))
                .collect(Collectors.toSet());

        Map<Long, DynamicObject> empPosDyMappingById = IEmpPosOrgRelService
                .getInstance()
                .getEmpIdPosDysDyMappingById("id,employee,employee.name", empposrelIds);

        Set<Long> employeeIds = empPosDyMappingById.values()
                .stream()
                .map(dynamicObject -> dynamicObject.getLong("employee.id"))
                .collect(Collectors.toSet());

        // When no relation resolves to an employee, the method returns here and adds no errors,
        // even if some records were checked.
        if (!HRCollUtil.isNotEmpty(employeeIds)) {
            return;
        }

        // The helper gets a fixed code, the talent-file entity name and the distinct employee ids
        // in one call. The code reads the result keys "DATA", "EXCEPTID" and "NEXISTID" from it.
        Map<String, Object> certRstMap = TDCSCertCommonHelper
                .prepareVerifyCertCount("250E313JJAPH"
                        , "tlmg_talentfile"
                        , Lists.newLinkedList(employeeIds));

        Map<String, Object> data = (Map)certRstMap.get("DATA");
        List<Long> exceptId = (List)certRstMap.get("EXCEPTID");
        // Both conditions must hold: "DATA" must report infoType "FORBIDDEN", and the result must
        // carry a "NEXISTID" key. Even then, errors are added only when that list is non-empty.
        // Both error kinds can land on the same record.
        if ("FORBIDDEN".equals(data.get("infoType")) && certRstMap.containsKey("NEXISTID")) {
            List<Long> notExistPids = (List)certRstMap.get("NEXISTID");
            LOG.info("CertNumValidator##validate notExistPids ids {} ", notExistPids);
            if (HRCollUtil.isNotEmpty(notExistPids)) {
                String message = (String)data.get("certDetailMessage");
                LOG.warn("CertNumValidator##validate inputEmployeeIds ids {},  result: FORBID , certDetailMessage: {}", employeeIds, message);

                checkedDataEntities.forEach(x ->
                    this.addErrorMessage(x, InsertTalentFileErrorEnum.CERT_FORBIDDEN.getDesc()));
            }
        }

        // When there are excepted ids, the error goes on every checked record, whichever employees
        // the ids belong to.
        if (HRCollUtil.isNotEmpty(exceptId)) {
            LOG.warn("CertNumValidator##validate inputEmployeeIds ids {},  result: EXCEPTID , exceptIds: {}", employeeIds, exceptId);

            checkedDataEntities.forEach(x ->
                    this.addErrorMessage(x, InsertTalentFileErrorEnum.CERT_EXCEPT.getDesc()));

        }
    }
}
