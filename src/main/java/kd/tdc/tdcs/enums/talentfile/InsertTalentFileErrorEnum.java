/*
 * The errors a talent-file batch can fail with, by number, each with its message for the user:
 * an employee without a licence, and a licence check that failed with an error.
 */
package kd.tdc.tdcs.enums.talentfile;

import kd.bos.dataentity.resource.ResManager;

public enum InsertTalentFileErrorEnum {

    CERT_FORBIDDEN("1001", "人员许可数量不足，无法新增人才档案。", "InsertTalentFileErrorEnum_0"),
    CERT_EXCEPT("1002", "人员许可校验异常，请稍后重试。", "InsertTalentFileErrorEnum_1");

    private final String number;
    private final String desc;
    private final String resKey;

    InsertTalentFileErrorEnum(String number, String desc, String resKey) {
        this.number = number;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getNumber() {
        return number;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "tdc-tdcs-common");
    }
}
