/*
 * Stand-in for the host platform's HR plug-in base: refuses a batch of more records than
 * recordLimit before the transaction.
 */
package kd.hr.hbp.opplugin.web;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;

public abstract class HRDataBaseOp extends AbstractOperationServicePlugIn {

    protected int recordLimit = 10000;

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        if (args.getDataEntities().length > recordLimit) {
            throw new KDBizException(ResManager.loadKDString("单次操作的数据不能超过{0}条。", "HRDataBaseOp_0", "hrmp-hbp-opplugin", recordLimit));
        }
    }
}
