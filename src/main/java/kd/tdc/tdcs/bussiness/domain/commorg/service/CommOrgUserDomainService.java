/*
 * Queries committee members (tdcs_commorguser) in the store.
 */
package kd.tdc.tdcs.bussiness.domain.commorg.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CommOrgUserDomainService {

    /** Whether a stored member matches all the filters. */
    public boolean isExists(QFilter[] filters) {
        return BusinessDataServiceHelper.load("tdcs_commorguser", "id", filters).length > 0;
    }
}
