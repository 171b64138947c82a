/*
 * Only calls the parent hook before the transaction, so saving behaves exactly as in HRDataBaseOp.
 */
package kd.tdc.tdcs.opplugin.web.commorg;

import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class CommOrgRoleSaveOp extends HRDataBaseOp {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
    }

}
