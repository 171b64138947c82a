/*
 * Adds CommOrgSaveValidator to the parent's validators when a committee organisation is saved, and
 * changes nothing else.
 */
package kd.tdc.tdcs.opplugin.web.commorg;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tdcs.opplugin.validator.commorg.CommOrgSaveValidator;

public final class CommOrgSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new CommOrgSaveValidator());
    }
}
