/*
 * Links dismissal relation records (entity tdcs_dismissrelation) to employment-relation ids or
 * dismissal bills passed as comma-separated operation variables, rather than to the rows the
 * operation was invoked on. beginOperationTransaction reads the variables and sends control to one
 * of two handlers. Each handler parses the ids, loads the matching dismissal relations through
 * TenureRelDomainService, and either updates a loaded record or fills a fresh empty one. It then
 * saves every touched record in one call. The only state the handlers share is the operation
 * option, which they read once per call.
 */
package kd.tdc.tdcs.opplugin.web.tenure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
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
 * 离职关系拉数。
 *
 */
public final class DismissRelationRelateOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(DismissRelationRelateOp.class);

    /**
     * Adds every field key of tdcs_dismissrelation to the load list, so records the platform loads
     * for this operation come with all their fields rather than only the ones shown on the form.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        final List<String> fieldKeys = args.getFieldKeys();
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tdcs_dismissrelation");
        final Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        fieldKeys.addAll(allFields.keySet());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final OperateOption option = this.getOption();
        // Clears the operation's own data entities, so the platform persists nothing from the
        // invoked rows; all writes go through saveDismissRelations in the handlers.
        e.setDataEntities(new DynamicObject[0]);
        final String empposorgrelIds = option.getVariableValue("empposorgrelIds", null);
        // A missing chgeventId falls back to the string "0", giving 0L; a non-numeric value makes
        // Long.valueOf throw and fails the operation.
        Long chgeventId = Long.valueOf(option.getVariableValue("chgeventId", "0"));
        LOG.info("empposorgrelIds:{} chgeventId:{}", empposorgrelIds, chgeventId);
        // empposorgrelIds takes priority: when it is non-empty, dismissbillIds is never read, even
        // if both variables are supplied.
        if (HRStringUtils.isNotEmpty(empposorgrelIds)) {
            handleEmpPosrgrel(empposorgrelIds, chgeventId, e);
            return;
        }
        final String dismissbillIds = option.getVariableValue("dismissbillIds", null);
        LOG.info("dismissbillIds:{}", dismissbillIds);
        if (HRStringUtils.isNotEmpty(dismissbillIds)) {
            handleDismissrelation(dismissbillIds, e);
        }

    }

    /**
     * 拉取任职数据
     *
     * @param empposorgrelIds 任职id
     * @param chgEventId      变动id
     * @param e               参数
     */
    private void handleEmpPosrgrel(final String empposorgrelIds,
                                   final Long chgEventId, final BeginOperationTransactionArgs e) {
        // The string is split on commas and each piece parsed as a long, e.g. "101,102" gives
        // [101, 102]; blank or non-numeric pieces throw NumberFormatException.
        final List<Long> empPosIds = Arrays.stream(empposorgrelIds.split(",")).map(Long::valueOf)
                .collect(Collectors.toList());
        if (empPosIds.isEmpty()) {
            LOG.info("empPosIds is null");
            return;
        }
        final TenureRelDomainService tenureRelDomainService = new TenureRelDomainService();
        // 查询已关联任职的离职关系
        DynamicObject[] linkedDismissRelations =
                tenureRelDomainService.loadDismissRelation(new QFilter("empposrel.id", "in", empPosIds));
        // These are ids already attached through the empposrel field; records found here are left
        // untouched by this call.
        Set<Object> existEmpIds = Arrays.stream(linkedDismissRelations)
                .map(dismissRelationObj -> dismissRelationObj.getLong("empposrel.id")).collect(Collectors.toSet());
        //不存在的任职id
        List<Long> notExistEmpposrelIds = new ArrayList<>(16);

        for (Long empPosId : empPosIds) {
            if (existEmpIds.contains(empPosId)) {
                LOG.info("empposrel:{} is exist", empPosId);
                continue;
            }
            notExistEmpposrelIds.add(empPosId);
        }
        LOG.info("notExistEmpposrelIds:{}", notExistEmpposrelIds);
        if (!notExistEmpposrelIds.isEmpty()) {
            // 离职关系
            DynamicObject[] dismissRelation = tenureRelDomainService.loadDismissRelation(
                    new QFilter("dismissempposrel.id", "in", notExistEmpposrelIds));

            // When several relations share one dismissempposrel id, the merge function keeps the
            // first one loaded, so only that record is reused below.
            Map<Long, DynamicObject> dismissRelationMap = Arrays.stream(dismissRelation)
                    .collect(Collectors.toMap(value -> value.getLong("dismissempposrel.id"), value -> value,
                            (v1, v2) -> v1));
            Set<Object> existDisIds = Arrays.stream(dismissRelation)
                    .map(dismissRelationObj -> dismissRelationObj.getLong("dismissempposrel.id"))
                    .collect(Collectors.toSet());
            List<DynamicObject> dismissRelationList = new ArrayList<>(16);
            ExternalService externalService = new ExternalService();
            Map<Long, DynamicObject> empPosOrgRel =
                    externalService.getEmpPosOrgRel("id,employee,adminorg,position,job,", notExistEmpposrelIds);
            // Example: ids [101, 102, 103], where 101 already has an empposrel link and 102 has a
            // relation whose dismissempposrel is 102. Then 101 is skipped earlier, 102's record
            // gets empposrel and variationtypeid set, and 103 gets a new record.
            for (Long empposrelId : notExistEmpposrelIds) {
                if (existDisIds.contains(empposrelId)) {
                    LOG.info("dismissempposrel:{} is exist", empposrelId);
                    DynamicObject dynamicObject = dismissRelationMap.get(empposrelId);
                    dynamicObject.set("empposrel", empposrelId);
                    dynamicObject.set("variationtypeid", chgEventId);
                    dismissRelationList.add(dynamicObject);
                    continue;
                }
                // A new record takes its employee from the employment relation fetched through
                // ExternalService for the same id, and is stamped with the current user as
                // creator. An id that ExternalService does not return gets no record.
                if (!empPosOrgRel.containsKey(empposrelId)) {
                    LOG.info("empposrel:{} is not found", empposrelId);
                    continue;
                }
                final DynamicObject dismissRelationEmptyDy = tenureRelDomainService.getDismissRelationEmptyDy();
                dismissRelationEmptyDy.set("empposrel", empposrelId);
                dismissRelationEmptyDy.set("employee", empPosOrgRel.get(empposrelId).get("employee"));
                dismissRelationEmptyDy.set("variationtypeid", chgEventId);
                dismissRelationEmptyDy.set("creator", RequestContext.get().getCurrUserId());
                dismissRelationList.add(dismissRelationEmptyDy);
            }
            if (!dismissRelationList.isEmpty()) {
                // Existing and new records go out in a single save call; nothing is saved when the
                // list is empty.
                tenureRelDomainService.saveDismissRelations(dismissRelationList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 根据离职单生成离职关系
     *
     * @param dismissbillIds 离职单id
     * @param e                  参数
     */
    private void handleDismissrelation(final String dismissbillIds,
                                       final BeginOperationTransactionArgs e) {
        // Uses the same comma-separated parsing as the employment-relation path, so "5,6" gives
        // bill ids [5, 6].
        List<Long> dismissbillIdList = Arrays.stream(dismissbillIds.split(",")).map(Long::valueOf)
                .collect(Collectors.toList());
        if (dismissbillIdList.isEmpty()) {
            LOG.info("dismissbillIdList is null");
            return;
        }
        final TenureRelDomainService tenureRelDomainService = new TenureRelDomainService();
        // 离职单数据
        Map<Long, DynamicObject> dismissBills =
                tenureRelDomainService.getDismissBills("id,employee,dismisstenure.id,dismisstenure.empposorgrel",
                        dismissbillIdList);

        Map<Long, Long> disIdAndEmpposorgrelId = new HashMap<>(16);
        // Maps each loaded bill id to the employment relation id of its dismissal tenure; bills
        // that were not loaded get no entry.
        dismissBills.forEach((dismissId, bill) -> disIdAndEmpposorgrelId.put(dismissId,
                bill.getLong("dismisstenure.empposorgrel.id")));

        Set<Long> existEmpPosoreIds = new LinkedHashSet<>(16);
        Map<Long, Long> dismissBillIdByEmpPosId = new HashMap<>(16);
        // Bill ids with no employment relation (not loaded, or loaded with relation id 0) are
        // skipped. dismissBillIdByEmpPosId inverts the pairing, so if two bills point to the same
        // relation, the later bill id wins and that relation id is listed once.
        for (Long billId : dismissbillIdList) {
            Long empPosorelId = disIdAndEmpposorgrelId.get(billId);
            if (empPosorelId == null || empPosorelId == 0L) {
                LOG.info("empPosorelId is null");
                continue;
            }
            existEmpPosoreIds.add(empPosorelId);
            dismissBillIdByEmpPosId.put(empPosorelId, billId);
        }
        // 查询离职关系表
        DynamicObject[] dismissRelation =
                tenureRelDomainService.loadDismissRelation(new QFilter("empposrel.id", "in", existEmpPosoreIds));
        // Keyed by the empposrel id; when duplicates exist, the first loaded relation per id is
        // the one reused.
        Map<Long, DynamicObject> dismissRelationMap = Arrays.stream(dismissRelation)
                .collect(Collectors.toMap(value -> value.getLong("empposrel.id"), value -> value,
                        (v1, v2) -> v1));
        List<DynamicObject> results = new ArrayList<>(16);
        for (Long existEmpPosId : existEmpPosoreIds) {
            DynamicObject dismissRelationDy = dismissRelationMap.get(existEmpPosId);
            // No relation is linked yet, so a blank record is filled with dismissempposrel, the
            // bill id and, when the bill was loaded, its employee. The current user is set as
            // creator.
            if (dismissRelationDy == null) {
                LOG.info("dismissRelationEmptyDy is null");
                final DynamicObject dismissRelationEmpty = tenureRelDomainService.getDismissRelationEmptyDy();
                dismissRelationEmpty.set("dismissempposrel", existEmpPosId);
                dismissRelationEmpty.set("dismissbillid", dismissBillIdByEmpPosId.get(existEmpPosId));
                DynamicObject dynamicObject = dismissBills.get(dismissBillIdByEmpPosId.get(existEmpPosId));
                if (!HRObjectUtils.isEmpty(dynamicObject)) {
                    dismissRelationEmpty.set("employee", dynamicObject.get("employee"));
                }
                dismissRelationEmpty.set("creator", RequestContext.get().getCurrUserId());
                results.add(dismissRelationEmpty);
                continue;
            }
            // An existing relation only gets its dismissal fields overwritten; its employee and
            // creator stay as loaded.
            dismissRelationDy.set("dismissempposrel", existEmpPosId);
            dismissRelationDy.set("dismissbillid", dismissBillIdByEmpPosId.get(existEmpPosId));
            results.add(dismissRelationDy);
        }
        if (!results.isEmpty()) {
            tenureRelDomainService.saveDismissRelations(results.toArray(new DynamicObject[0]));
        }
    }
}
