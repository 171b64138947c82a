/*
 * Reads committee organisations (tdcs_commorg) from the store.
 */
package kd.tdc.tdcs.bussiness.domain.commorg.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CommOrgDomainService {

    /** The stored committee organisation with this id, or null. */
    public DynamicObject queryOne(long id) {
        DynamicObject[] commOrgs = BusinessDataServiceHelper.load("tdcs_commorg", "id,bsed", new QFilter[]{new QFilter("id", "=", id)});
        return commOrgs.length == 0 ? null : commOrgs[0];
    }
}
