/*
 * Checks talent pools before save or submit: a pool that limits its head count needs a limit
 * above 0.
 */
package kd.tdc.tdcs.opplugin.validator.talentpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.tdcs.common.constants.talentpool.pool.TalentPoolConstants;

public class TalentPoolValidator extends HRDataBaseValidator implements TalentPoolConstants {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject pool = dataEntity.getDataEntity();
            if (pool.getBoolean(ISLIMITPERSONNUM) && pool.getInt(PERSONNUMLIMIT) <= 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“人数上限”。", "TalentPoolValidator_0", "tdc-tdcs-opplugin"));
            }
        }
    }
}
