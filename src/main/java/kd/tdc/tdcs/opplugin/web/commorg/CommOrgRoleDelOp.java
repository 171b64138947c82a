/*
 * Before a committee-organisation role is deleted, sets the option variable "checkrefentityids" to
 * tdcs_commorguser. This names the entity to check for references, and no validator is added here.
 */
package kd.tdc.tdcs.opplugin.web.commorg;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public final class CommOrgRoleDelOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        //添加业务检查
        OperateOption option = getOption();
        option.setVariableValue("checkrefentityids", "tdcs_commorguser");
    }

}
