/*
 * Narrows a comma-separated list of employee-position relation ids that is passed through the
 * operation option variable "empposorgrelIds". The validator reports no errors. It writes the
 * filtered list back into the same variable, so later steps that read the option see fewer ids. A
 * relation id is kept when its relation has no position, or when its position's type has
 * ismanagetype set. Ids whose relation cannot be loaded are dropped.
 */
package kd.tdc.tdcs.opplugin.validator.tenure;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.domain.tenure.service.TenureRelDomainService;

public class RelationalRelateValidator extends AbstractHRBizRuleBaseValidator {
    private static final Log LOG = LogFactory.getLog(RelationalRelateValidator.class);
    public void validate() {
        OperateOption option = getOption();
        String empposorgrelIds = option.getVariableValue("empposorgrelIds", null);
        LOG.info("RelationalRelateValidator.empposorgrelIds:{}",empposorgrelIds);

        // If the variable is missing or empty, the option stays as it was.
        if (!HRStringUtils.isNotEmpty(empposorgrelIds)) {
            return;
        }

        // Empty pieces are skipped, so "11,,12," gives [11, 12]. A piece that is not a number
        // makes Long.valueOf throw.
        List<Long> empPosIds = Arrays.stream(empposorgrelIds.split(",")).filter(HRStringUtils::isNotEmpty)
            .map(Long::valueOf).collect(Collectors.toList());

        if (empPosIds.isEmpty()) {
            LOG.info("empPosIds is null");
            return;
        }

        ExternalService externalService = new ExternalService();
        Map<Long, DynamicObject> empPosOrgRel =
            externalService.getEmpPosOrgRel("id,employee,adminorg,position,job", empPosIds);

        // A position id of 0 means the relation has no position. Those ids are not looked up, and
        // such relations then fall into the no-position branch below.
        List<Long> positonIds = empPosOrgRel.values().stream()
            .map(dynamicObject -> dynamicObject.getLong("position.id")).filter(id -> id != 0)
            .collect(Collectors.toList());

        TenureRelDomainService tenureRelDomainService = new TenureRelDomainService();
        Map<Long, DynamicObject> positions = tenureRelDomainService.getPositions("positiontype.ismanagetype", positonIds);

        // A HashSet, so duplicate input ids collapse to one and the written-back order can differ
        // from the input order.
        Set<String> validateEmpIds = new HashSet<>(16);
        for (Long empPosId : empPosIds) {
            DynamicObject empDynamicObject = empPosOrgRel.get(empPosId);

            // A relation that was not found is neither kept nor reported; its id simply disappears
            // from the output.
            if (empDynamicObject == null) {
                LOG.info("empDynamicObject:{} is null",empPosId);
                continue;
            }

            Long positionId = empDynamicObject.getLong("position.id");
            LOG.info("RelationalRelateValidator.positionId:{}",positionId);
            DynamicObject position = positions.get(positionId);
            if(HRObjectUtils.isEmpty(position)){
                LOG.info("RelationalRelateValidator.position is null");
                //无岗直接校验任职与兼职直接关联失效
                validateEmpIds.add(String.valueOf(empPosId));
                continue;
            }

            LOG.info("RelationalRelateValidator.position not null");
            boolean isManageType = position.getBoolean("positiontype.ismanagetype");

            // Relations on a position whose type is not managed are dropped. Example: for input
            // "11,12,13", where 11 has no position, 12 is on a managed type and 13 is on an
            // unmanaged type, the output holds 11 and 12.
            if (isManageType) {
                validateEmpIds.add(String.valueOf(empPosId));
            }
        }

        LOG.info("RelationalRelateValidator.validateEmpIds:{}",validateEmpIds);

        // When every id is dropped, the variable becomes an empty string rather than keeping its
        // old value.
        option.setVariableValue("empposorgrelIds",String.join(",",validateEmpIds));

    }
}
