/*
 * At the start of the operation transaction, sets "bsed" on every entity to today's date with the
 * time cut off. Any value already entered is overwritten, whatever it was.
 */
package kd.tdc.tdcs.opplugin.web.common;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class HisBsedDefaultOp extends HRDataBaseOp {
    private static final String BSED = "bsed";

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        for (final DynamicObject dynamicObject : args.getDataEntities()) {
            dynamicObject.set(HisBsedDefaultOp.BSED, HRDateTimeUtils.truncateDate(new Date()));
        }
    }

}
