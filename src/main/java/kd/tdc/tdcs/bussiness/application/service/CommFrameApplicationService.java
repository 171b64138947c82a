/*
 * Reads committee frames (tdcs_commframe) from the store.
 */
package kd.tdc.tdcs.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CommFrameApplicationService {

    /**
     * Returns an array that is empty when no frame has this id; only id and enable are loaded.
     */
    public DynamicObject[] getCommFrameById(long id) {
        return BusinessDataServiceHelper.load("tdcs_commframe", "id,enable", new QFilter[]{new QFilter("id", "=", id)});
    }
}
