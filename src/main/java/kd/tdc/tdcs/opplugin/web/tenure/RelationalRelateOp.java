/*
 * Maintains appointment/removal relation records (entity tdcs_relational) for employees, driven
 * either by employment-relation ids or by appointment registration bills passed as comma-separated
 * operation variables. beginOperationTransaction picks one path. Both paths load the employees'
 * relations that have ispull false, and for each incoming id they either update the first loaded
 * relation that matches or fill a new empty record. Matching uses a fixed rule: an explicit
 * employment relation link when one exists, otherwise the employee together with position or job
 * and admin org. Every touched record is saved in one saveRelationals call at the end of each
 * path.
 */
package kd.tdc.tdcs.opplugin.web.tenure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.domain.tenure.service.TenureRelDomainService;

/**
 * 任免关系拉数。
 *
 */
public final class RelationalRelateOp extends HRDataBaseOp {

    /**
     * Adds all field keys of tdcs_relational to the load list, so loaded relation records carry
     * every field.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        final List<String> fieldKeys = args.getFieldKeys();
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tdcs_relational");
        final Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        fieldKeys.addAll(allFields.keySet());
    }

    private static final Log LOG = LogFactory.getLog(RelationalRelateOp.class);


    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final OperateOption option = this.getOption();
        // The operation's own rows are dropped, so only the records built by the handlers are
        // persisted.
        e.setDataEntities(new DynamicObject[0]);
        final String empposorgrelIds = option.getVariableValue("empposorgrelIds", null);
        Long chgEventId = Long.valueOf(option.getVariableValue("chgeventId", "0"));
        LOG.info("empposorgrelIds:{} chgeventId:{}", empposorgrelIds, chgEventId);
        // Non-empty empposorgrelIds wins; appointIds is read only when it is absent or empty.
        if (HRStringUtils.isNotEmpty(empposorgrelIds)) {
            handleEmpposrgrel(empposorgrelIds, chgEventId, e);
            return;
        }
        final String appointIds = option.getVariableValue("appointIds", null);
        LOG.info("appointIds:{}", appointIds);
        if (HRStringUtils.isNotEmpty(appointIds)) {
            handleAppoint(appointIds, e);
        }
    }

    /**
     * 拉取任免数据
     *
     * @param appointIds 任免Id
     * @param e          参数
     */
    private void handleAppoint(final String appointIds,
                               final BeginOperationTransactionArgs e) {
        // Splits on commas and parses longs, e.g. "7,8" gives [7, 8]; a malformed piece throws.
        List<Long> appointIdList = Arrays.stream(appointIds.split(",")).map(Long::valueOf)
                .collect(Collectors.toList());
        if (appointIdList.isEmpty()) {
            LOG.info("appointIdList is null");
            return;
        }
        final TenureRelDomainService tenureRelDomainService = new TenureRelDomainService();

        // 任免登记
        Map<Long, DynamicObject> nominateBills = tenureRelDomainService.getNominateBills("id,empposrel,employee," +
                "aadminorg,aposition,ajob,", appointIdList);

        // Only employees of bills that were actually loaded drive the relation query below.
        Set<Long> employeeIds = nominateBills.values().stream().map(emp -> emp.getLong("employee.id"))
                .collect(Collectors.toSet());
        // 查询任免关系
        DynamicObject[] relationalRelateObjs =
                tenureRelDomainService.loadRelational(new QFilter("employee", "in", employeeIds)
                        .and(new QFilter("ispull", "=", false)));
        // Any unpulled relation that already carries one of these appointment ids causes that bill
        // to be skipped, so rerunning with the same ids does not duplicate records.
        Set<Object> existAppointIds = Arrays.stream(relationalRelateObjs).map(relationalRelateObj
                -> relationalRelateObj.getLong("appointid")).collect(Collectors.toSet());

        List<DynamicObject> relationalRelateObjsList = new ArrayList<>(16);
        // The relation array is loaded once before this loop and is not refreshed, so two bills
        // for the same employee can both match, and update, the same loaded record.
        for (Long appointId : appointIdList) {
            if (existAppointIds.contains(appointId)) {
                LOG.info("appointId:{} is exist", appointId);
                continue;
            }
            // 无指定关系时
            DynamicObject nominateBill = nominateBills.get(appointId);
            if (nominateBill == null) {
                LOG.info("nominateBill:{} is null", appointId);
                continue;
            }
            // Bills with no employment relation are matched by employee, position, job and admin
            // org; bills with one are matched through that employment relation id.
            if (HRObjectUtils.isEmpty(nominateBill.getDynamicObject("empposrel"))) {
                LOG.info("appointId:{} is handleByEmployeeJobPosition", appointId);
                handleByEmployeeJobPosition(tenureRelDomainService, relationalRelateObjs, relationalRelateObjsList,
                        nominateBill);
            } else {
                LOG.info("appointId:{} is handleByEmpporel", appointId);
                handleByEmpporel(tenureRelDomainService, relationalRelateObjs, relationalRelateObjsList,
                        nominateBill);
            }

        }
        if (!relationalRelateObjsList.isEmpty()) {
            tenureRelDomainService.saveRelationals(relationalRelateObjsList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 根据任职匹配任免关系
     *
     * @param tenureRelDomainService 服务
     * @param relationalRelateObjs   任免关系
     * @param relationalRelateObjsList 任免关系
     * @param nominateBill 任免登记账单
     */
    private void handleByEmpporel(TenureRelDomainService tenureRelDomainService,
                                  DynamicObject[] relationalRelateObjs,
                                  List<DynamicObject> relationalRelateObjsList,
                                  DynamicObject nominateBill) {
        // 指定任职时
        DynamicObject relaDynamicObject = Arrays.stream(relationalRelateObjs).filter(relationalRelateObj ->
                HRObjectUtils.isEmpty(relationalRelateObj.getDynamicObject("appointempposrel"))
                && HRObjectUtils.equals(relationalRelateObj.getLong("empposrel.id"),
                nominateBill.getLong("empposrel.id"))).findFirst().orElse(null);
        // The match taken is the first loaded relation that has no appointempposrel yet and whose
        // empposrel id equals the bill's; if none matches, a new record is filled from the bill's
        // employee and the boid values of ajob, aposition and aadminorg, plus the bill id and its
        // empposrel.
        if (HRObjectUtils.isEmpty(relaDynamicObject)) {
            final DynamicObject relationalEmptyDy = tenureRelDomainService.getRelationalEmptyDy();
            relationalEmptyDy.set("employee", nominateBill.get("employee"));
            relationalEmptyDy.set("job", nominateBill.getLong("ajob.boid"));
            relationalEmptyDy.set("position", nominateBill.getLong("aposition.boid"));
            relationalEmptyDy.set("adminorg", nominateBill.getLong("aadminorg.boid"));
            relationalEmptyDy.set("appointid", nominateBill.getLong("id"));
            relationalEmptyDy.set("appointempposrel", nominateBill.get("empposrel"));
            relationalEmptyDy.set("creator", RequestContext.get().getCurrUserId());
            relationalRelateObjsList.add(relationalEmptyDy);
        } else {
            // Only the appointment link is written on a matched record; its organisation fields
            // are left as loaded.
            relaDynamicObject.set("appointid", nominateBill.getLong("id"));
            relaDynamicObject.set("appointempposrel", nominateBill.get("empposrel"));
            relationalRelateObjsList.add(relaDynamicObject);
        }
    }

    /**
     * 根据人员、岗位、行政组征匹配任职
     *
     * @param tenureRelDomainService 服务
     * @param relationalRelateObjs 任免关系
     * @param relationalRelateObjsList 任免关系
     * @param nominateBill 任免登记账单
     */
    private void handleByEmployeeJobPosition(TenureRelDomainService tenureRelDomainService,
                                             DynamicObject[] relationalRelateObjs,
                                             List<DynamicObject> relationalRelateObjsList,
                                             DynamicObject nominateBill) {
        // Matches the first relation for the same employee where either the relation has an empty
        // position.boid (per HRObjectUtils.isEmpty) and equal job and admin org boids, or the
        // position and admin org boids are equal. Example: a bill for employee 7 with ajob 30,
        // aposition 40 and aadminorg 50 matches a record with no position, job 30 and org 50. It
        // also matches a record with position 40 and org 50 whatever its job.
        DynamicObject relaDynamicObject = Arrays.stream(relationalRelateObjs).filter(relationalRelateObj ->
                (HRObjectUtils.equals(relationalRelateObj.getLong("employee.id"), nominateBill.getLong("employee" +
                        ".id")) && HRObjectUtils.isEmpty(relationalRelateObj.getLong("position.boid"))
                        && HRObjectUtils.equals(relationalRelateObj.getLong("job.boid"),
                        nominateBill.getLong("ajob.boid"))
                        && HRObjectUtils.equals(relationalRelateObj.getLong("adminorg.boid"),
                        nominateBill.getLong("aadminorg.boid")))
                        || (HRObjectUtils.equals(relationalRelateObj.getLong("employee.id"),
                        nominateBill.getLong("employee.id")) && HRObjectUtils.equals(relationalRelateObj.getLong(
                        "position.boid"), nominateBill.getLong("aposition.boid"))
                        && HRObjectUtils.equals(relationalRelateObj.getLong("adminorg.boid"),
                        nominateBill.getLong("aadminorg.boid")))).findFirst().orElse(null
        );
        // When nothing matches, a new relation is built the same way as in the employment-relation
        // branch; appointempposrel is copied from the bill even though it was found empty here.
        if (HRObjectUtils.isEmpty(relaDynamicObject)) {
            final DynamicObject relationalEmptyDy = tenureRelDomainService.getRelationalEmptyDy();
            relationalEmptyDy.set("employee", nominateBill.get("employee"));
            relationalEmptyDy.set("job", nominateBill.getLong("ajob.boid"));
            relationalEmptyDy.set("position", nominateBill.getLong("aposition.boid"));
            relationalEmptyDy.set("adminorg", nominateBill.getLong("aadminorg.boid"));
            relationalEmptyDy.set("appointid", nominateBill.getLong("id"));
            relationalEmptyDy.set("appointempposrel", nominateBill.get("empposrel"));
            relationalEmptyDy.set("creator", RequestContext.get().getCurrUserId());
            relationalRelateObjsList.add(relationalEmptyDy);
        } else {
            relaDynamicObject.set("appointid", nominateBill.getLong("id"));
            relaDynamicObject.set("appointempposrel", nominateBill.get("empposrel"));
            relationalRelateObjsList.add(relaDynamicObject);
        }
    }

    /**
     * 拉取任职数据
     *
     * @param empposorgrelIds 任职id
     * @param chgEventId      变动id
     * @param e               参数
     */
    private void handleEmpposrgrel(final String empposorgrelIds,
                                   final Long chgEventId, final BeginOperationTransactionArgs e) {
        // Parses the comma-separated employment relation ids; a malformed piece throws
        // NumberFormatException.
        final List<Long> empPosIds =
                Arrays.stream(empposorgrelIds.split(",")).map(Long::valueOf).collect(Collectors.toList());
        if (empPosIds.isEmpty()) {
            LOG.info("empPosIds is null");
            return;
        }
        // 获取人员、岗位、行政组关系数据
        ExternalService externalService = new ExternalService();
        // Loads the listed employment relations with the boid fields the matching below compares;
        // ids not returned are skipped in the loop.
        Map<Long, DynamicObject> empPosOrgRel = externalService.getEmpPosOrgRel(
                "id,employee,adminorg,position,position.boid,job,job.boid",
                empPosIds);

        // The employee set limits the relation query to people who own the requested employment
        // relations.
        Set<Long> employeeIds = empPosOrgRel.values().stream().map(emp -> emp.getLong("employee.id"))
                .collect(Collectors.toSet());
        final TenureRelDomainService tenureRelDomainService = new TenureRelDomainService();
        // 查询员工未拉取的任免关系
        DynamicObject[] relationalRelateObjs =
                tenureRelDomainService.loadRelational(new QFilter("employee", "in", employeeIds)
                        .and(new QFilter("ispull", "=", false)));
        // Employment relation ids already attached to an unpulled relation are skipped, so
        // repeated calls leave those records unchanged.
        Set<Object> existEmpIds = Arrays.stream(relationalRelateObjs).map(relationalRelateObj
                -> relationalRelateObj.getLong("empposrel.id")).collect(Collectors.toSet());

        List<DynamicObject> relationalRelateObjsList = new ArrayList<>(16);
        // Runs in the order the ids were given; the first matching loaded relation is taken, and
        // matched records stay in the array for later ids.
        for (Long empPosId : empPosIds) {
            if (existEmpIds.contains(empPosId)) {
                LOG.info("empposrel:{} is exist", empPosId);
                continue;
            }
            // 无指定关系时
            DynamicObject empDynamicObject = empPosOrgRel.get(empPosId);
            if (empDynamicObject == null) {
                LOG.info("empDynamicObject:{} is null", empPosId);
                continue;
            }
            // Relations with no appointment link are matched on the employment relation's own
            // employee, job, position and admin org boids, using the same two alternatives as bill
            // matching.
            DynamicObject relaDynamicObject = Arrays.stream(relationalRelateObjs).filter(relationalRelateObj -> {
                if (HRObjectUtils.isEmpty(relationalRelateObj.getDynamicObject("appointempposrel"))) {
                    return (HRObjectUtils.equals(relationalRelateObj.getLong("employee.id"),
                            empDynamicObject.getLong("employee.id")) && HRObjectUtils.isEmpty(relationalRelateObj.getLong("position.boid"))
                            && HRObjectUtils.equals(relationalRelateObj.getLong("job.boid"),
                            empDynamicObject.getLong("job.boid"))
                            && HRObjectUtils.equals(relationalRelateObj.getLong("adminorg.boid"),
                            empDynamicObject.getLong("adminorg.boid")))
                            || (HRObjectUtils.equals(relationalRelateObj.getLong("employee.id"),
                            empDynamicObject.getLong("employee.id")) && HRObjectUtils.equals(relationalRelateObj.getLong(
                            "position.boid"), empDynamicObject.getLong("position.boid"))
                            && HRObjectUtils.equals(relationalRelateObj.getLong("adminorg.boid"),
                            empDynamicObject.getLong("adminorg.boid")));
                }
                // A relation already tied to an appointment employment relation matches only when
                // that link's id equals this employment relation's id.
                return HRObjectUtils.equals(relationalRelateObj.getLong("appointempposrel.id"),
                        empDynamicObject.getLong("id"));
            }).findFirst().orElse(null
            );
            // The new record stores the whole employment relation object in empposrel, plus the
            // change event id and the current user as creator.
            if (HRObjectUtils.isEmpty(relaDynamicObject)) {
                final DynamicObject relationalEmptyDy = tenureRelDomainService.getRelationalEmptyDy();
                relationalEmptyDy.set("employee", empDynamicObject.get("employee"));
                relationalEmptyDy.set("job", empDynamicObject.getLong("job.boid"));
                relationalEmptyDy.set("position", empDynamicObject.getLong("position.boid"));
                relationalEmptyDy.set("adminorg", empDynamicObject.getLong("adminorg.boid"));
                relationalEmptyDy.set("empposrel", empDynamicObject);
                relationalEmptyDy.set("variationtypeid", chgEventId);
                relationalEmptyDy.set("creator", RequestContext.get().getCurrUserId());
                relationalRelateObjsList.add(relationalEmptyDy);
            } else {
                // An updated record gets the employment relation and change event id, and is
                // stamped with the current user and the current time as modifier and modify time.
                relaDynamicObject.set("empposrel", empDynamicObject);
                relaDynamicObject.set("variationtypeid", chgEventId);
                relaDynamicObject.set("modifier", RequestContext.get().getCurrUserId());
                relaDynamicObject.set("modifytime", new Date());
                relationalRelateObjsList.add(relaDynamicObject);
            }

        }
        if (!relationalRelateObjsList.isEmpty()) {
            // All new and updated relations are saved together; an empty list triggers no save.
            tenureRelDomainService.saveRelationals(relationalRelateObjsList.toArray(new DynamicObject[0]));
        }
    }
}
