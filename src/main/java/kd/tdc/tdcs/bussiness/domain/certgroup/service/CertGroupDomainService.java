/*
 * Works on certification groups (tdcs_certgroup). quit sets the member rows (certcentry) of the
 * listed committee members to exit in every group of their committee, and saves the changed
 * groups.
 */
package kd.tdc.tdcs.bussiness.domain.certgroup.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tdc.tdcs.enums.commorg.CommUserStatusEnum;

public class CertGroupDomainService {

    /**
     * @param certmemberMap committee id to the ids of its members that quit
     */
    public void quit(Map<Long, List<Long>> certmemberMap) {
        List<DynamicObject> changedGroups = new ArrayList<>();
        certmemberMap.forEach((commId, memberIds) -> {
            DynamicObject[] certGroups = BusinessDataServiceHelper.load("tdcs_certgroup", "id,comm,certcentry",
                    new QFilter[]{new QFilter("comm", "=", commId)});
            for (DynamicObject certGroup : certGroups) {
                boolean changed = false;
                for (DynamicObject member : certGroup.getDynamicObjectCollection("certcentry")) {
                    if (memberIds.contains(member.getLong("ctteeper.id"))) {
                        member.set("userstatus", CommUserStatusEnum.EXIT.getNumber());
                        changed = true;
                    }
                }
                if (changed) {
                    changedGroups.add(certGroup);
                }
            }
        });
        BusinessDataServiceHelper.save(changedGroups.toArray(new DynamicObject[0]));
    }
}
