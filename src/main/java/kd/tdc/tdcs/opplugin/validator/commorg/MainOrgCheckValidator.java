/*
 * Rejects records whose main organisation is filled in but does not appear in the organisation
 * list returned for view "34". The list is fetched once and then applied to every record in the
 * batch.
 */
package kd.tdc.tdcs.opplugin.validator.commorg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 业务概述：校验单据的主组织是否仍属于组织视图“34”下的组织
 */
public class MainOrgCheckValidator extends HRDataBaseValidator {

    @Override
    public void validate() {

        List<Long> allOrg = OrgUnitServiceHelper.getAllOrg("34");
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long mainorg = dynamicObject.getLong("mainorg.id");
            // A record without a main organisation passes this check.
            if (!HRObjectUtils.isEmpty(mainorg) && !allOrg.contains(mainorg)) {
                String errorMsg = ResManager.loadKDString("您的“人才管理组织”权限或数据发生变化，请刷新页面。", "MainOrgCheckValidator_1", "tdc-tdcs-opplugin");
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }
}
