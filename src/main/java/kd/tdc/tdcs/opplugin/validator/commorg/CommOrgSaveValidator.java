/*
 * Checks committee-organisation records before save and adds an error for each rule a record
 * breaks, so one record can collect several messages. Each record needs a non-empty jobscmentry
 * collection and a commframe whose stored enable value is "1". It then goes through three checks
 * in order: effective date against founding date, effective date against the parents' earliest
 * effective date, and the parent requirement tied to the commorgtype hierarchy. One
 * CommFrameApplicationService instance serves the whole batch.
 */
package kd.tdc.tdcs.opplugin.validator.commorg;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.tdcs.bussiness.application.service.CommFrameApplicationService;

public class CommOrgSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        CommFrameApplicationService commFrameApplicationService = new CommFrameApplicationService();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObjectCollection certEntry = entity.getDynamicObjectCollection("jobscmentry");
            if (CollectionUtils.isEmpty(certEntry)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("管理职位体系范围不可为空", "CommOrgSaveValidator_0", "tdc-tdcs-opplugin"));
            }

            DynamicObject frame = entity.getDynamicObject("commframe");
            if (frame == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("所属架构的状态发生变化，请重新选择。", "CommOrgSaveValidator_1", "tdc-tdcs-opplugin"));
            } else {
                // The frame is read again by id through the service, so the enable test uses the
                // stored state and not the copy held on the form. Only the first element returned
                // is examined.
                DynamicObject[] commFrameArr = commFrameApplicationService.getCommFrameById(frame.getLong("id"));
                // The value is compared with the string "1", so any other value, null included,
                // counts as disabled.
                if (!"1".equals(commFrameArr[0].get("enable"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("所属架构的状态发生变化，请重新选择。", "CommOrgSaveValidator_1", "tdc-tdcs-opplugin"));
                }
            }

            // These checks run even when earlier errors were added, so every failure for the
            // record is reported at once.
            this.compareRegisterDateAndBsed(dataEntity);
            this.compareBesdAndFirstbsed(dataEntity);
            this.checkParentComm(dataEntity);
        }//for

    }

    /*
     * 比对专委会开始生效日期是否早于上级专委会最早开始生效日期
     */
    private void compareBesdAndFirstbsed(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection parentComms = (DynamicObjectCollection) dataEntity.getValue("parentcomm");
        Date bsedValue = (Date) dataEntity.getValue("bsed");
        // When there are no parents or no effective date, nothing is compared.
        if (parentComms.size() > 0 && bsedValue != null) {
            // The search for the earliest parent date starts at the system maximum date, so any
            // real parent date replaces it.
            Date minParentBsed = HRDateTimeUtils.getSysMaxDate();
            for (int i = 0; i < parentComms.size(); i++) {
                // 上级专委会的生效日期
                Date parentBesdDate = (Date) parentComms.get(i).getDynamicObject("fbasedataid").get("bsed");
                if (parentBesdDate.before(minParentBsed)) {
                    minParentBsed = parentBesdDate;
                }
            }
            // The check uses a strict before, so the record may take effect on the same day as the
            // earliest parent. With parents effective on day 10 and day 5, the minimum is day 5:
            // day 4 fails and day 5 passes.
            if (bsedValue.before(minParentBsed)) {
                String msg = ResManager.loadKDString("生效日期不能早于上级专委会的最早生效日期。", "CommOrgSaveValidator_2", "tdc-tdcs-formplugin");
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }

    /*
     * 生效日期不能早于成立日期
     */
    private void compareRegisterDateAndBsed(ExtendedDataEntity dataEntity) {
        Date registerDateValue = (Date) dataEntity.getValue("registerdate");
        Date bsedValue = (Date) dataEntity.getValue("bsed");

        // Both dates must be present for the rule to apply, and a same-day effective date passes.
        if (registerDateValue != null && bsedValue != null
                && bsedValue.before(registerDateValue)) {
            String msg = ResManager.loadKDString("生效日期不能早于成立日期。", "CommOrgSaveValidator_3", "tdc-tdcs-formplugin");
            this.addErrorMessage(dataEntity, msg);
        }
    }


    /*
     * 上级专委会校验
     * （1）若未填写上级专委会，且专委会组织类型为配置模型的最高层级，则允许保存
     * （2）若未填写上级专委会，且专委会组织类型不为配置模型的最高层级，提示“请按要求填写”上级专委会组织“”
     */
    public void checkParentComm(ExtendedDataEntity dataEntity) {
        // Every committee organisation type is loaded with no filter, and this happens again for
        // each record in the batch.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tdcs_commorgtype", "number,name,index", new QFilter[]{});
        if(dynamicObjects==null || dynamicObjects.length==0){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("“专委会组织类型”为空,请在基础资料中增加。", "CommOrgSaveValidator_4", "tdc-tdcs-common"));
            return ;
        }
        // The type with the lowest index counts as the top level. Because the comparison is
        // strict, the first type found wins a tie. With indexes 3, 1 and 2, minId becomes the id
        // of the type with index 1.
        int minIndex = Integer.MAX_VALUE;
        Long minId = 0L;
        for(DynamicObject dynamicObject: dynamicObjects){
            if(dynamicObject.getInt("index")<minIndex){
                minIndex = dynamicObject.getInt("index");
                minId = dynamicObject.getLong("id");
            }
        }
        DynamicObjectCollection parentComms = (DynamicObjectCollection) dataEntity.getValue("parentcomm");
        DynamicObject commorgtypeDyObj = (DynamicObject) dataEntity.getValue("commorgtype");
        // The rule applies only when no parent is filled in. A record whose type is the
        // lowest-index type may then save, and all other types get the error. When at least one
        // parent is present, any type passes.
        if (parentComms.size() == 0 && !minId.equals(commorgtypeDyObj.getLong("id"))) {
            String msg = ResManager.loadKDString("请按要求填写“上级专委会组织”。", "CommOrgSaveValidator_5", "tdc-tdcs-common");
            this.addErrorMessage(dataEntity, msg);
        }
    }
}
