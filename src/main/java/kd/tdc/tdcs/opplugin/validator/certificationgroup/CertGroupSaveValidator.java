/*
 * Checks certification groups before save: a group may not hold the same committee member
 * (ctteeper) in two of its member rows (certcentry).
 */
package kd.tdc.tdcs.opplugin.validator.certificationgroup;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class CertGroupSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            Set<Long> memberIds = new HashSet<>();
            for (DynamicObject member : dataEntity.getDataEntity().getDynamicObjectCollection("certcentry")) {
                long memberId = member.getLong("ctteeper.id");
                if (memberId != 0L && !memberIds.add(memberId)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("无法重复添加成员。", "CertGroupSaveValidator_0", "tdc-tdcs-opplugin"));
                    break;
                }
            }
        }
    }
}
