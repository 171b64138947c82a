/*
 * Saves certification groups and registers CertGroupSaveValidator. For the save, saveandnew,
 * submit and audit operations, before the transaction it copies every row of the departed-member
 * entry, quitcertcentry, into the member entry, certcentry. Each field is mapped from its
 * "quit"-prefixed name to the plain one, so both kinds of member end up persisted through the
 * member entry. Other operation keys leave the data untouched.
 */
package kd.tdc.tdcs.opplugin.web.certificationgroup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tdcs.opplugin.validator.certificationgroup.CertGroupSaveValidator;

public final class CertGroupSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new CertGroupSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // 将离职成员分录合并回成员分录
        DynamicObject[] datas = args.getDataEntities();
        String opKey = args.getOperationKey();
        if("save".equals(opKey) ||
            "saveandnew".equals(opKey) ||
            "submit".equals(opKey) ||
            "audit".equals(opKey)){
            // Every entity in the batch is merged on its own. An entity with no departed rows gets
            // nothing added.
            for(DynamicObject dataEntity : datas){
                DynamicObjectCollection certcEntryObjs = dataEntity.getDynamicObjectCollection("certcentry");
                DynamicObjectCollection quitCertcEntryObjs = dataEntity.getDynamicObjectCollection("quitcertcentry");
                if(!quitCertcEntryObjs.isEmpty()){
                    for(DynamicObject quitObj : quitCertcEntryObjs){
                        // addNew appends a new row, so rows already in the member entry keep their
                        // place and the departed rows follow them.
                        DynamicObject toObj = certcEntryObjs.addNew();
                        toObj.set("membername",quitObj.get("quitmembername"));
                        toObj.set("membernumber",quitObj.get("quitmembernumber"));
                        toObj.set("certmbrrole",quitObj.get("quitcertmbrrole"));
                        toObj.set("source",quitObj.get("quitsource"));
                        toObj.set("isemp",quitObj.get("quitisemp"));
                        toObj.set("remark",quitObj.get("quitremark"));
                        // The departed row keeps its person under quitperson, while the member
                        // entry names that field employee.
                        toObj.set("employee",quitObj.get("quitperson"));
                        toObj.set("ctteeper",quitObj.get("quitctteeper"));
                        toObj.set("userstatus",quitObj.get("quituserstatus"));
                        // The new member row takes the departed row's own id, so it keeps that
                        // row's identity instead of getting a fresh one. The unique key is copied
                        // for the same reason.
                        toObj.set("id",quitObj.get("id"));
                        toObj.set("uniquekey", quitObj.get("quituniquekey"));
                    }

                }
            }
        }

    }

}
