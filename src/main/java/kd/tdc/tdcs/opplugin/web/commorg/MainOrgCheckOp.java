/*
 * Registers MainOrgCheckValidator on top of the parent's validators for this operation. No other
 * behaviour changes.
 */
package kd.tdc.tdcs.opplugin.web.commorg;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tdcs.opplugin.validator.commorg.MainOrgCheckValidator;

public final class MainOrgCheckOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new MainOrgCheckValidator());
    }

}
