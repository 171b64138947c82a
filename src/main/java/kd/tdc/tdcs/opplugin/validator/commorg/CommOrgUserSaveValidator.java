/*
 * Checks committee member records before save. For each record it checks the email format, rejects
 * duplicate active members in the same committee, and requires valid role rows with exactly one
 * main role that is in force today. It then compares each role's dates with the committee's
 * effective date and with each other. The gap check at the end runs only when every role passed
 * the per-role date checks. Errors go through showErrorMessage, which logs the message before
 * adding it. A bad email only adds a warning.
 */
package kd.tdc.tdcs.opplugin.validator.commorg;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.tdcs.bussiness.domain.commorg.service.CommOrgDomainService;
import kd.tdc.tdcs.bussiness.domain.commorg.service.CommOrgUserDomainService;
import kd.tdc.tdcs.enums.commorg.CommUserStatusEnum;

public class CommOrgUserSaveValidator extends HRDataBaseValidator {

    private static final Log logger = LogFactory.getLog(CommOrgUserSaveValidator.class);

    @Override
    public void validate() {
        super.validate();
        CommOrgDomainService commOrgDomainService = new CommOrgDomainService();
        CommOrgUserDomainService commOrgUserDomainService = new CommOrgUserDomainService();

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject entity = dataEntity.getDataEntity();
            String isEmp = entity.getString("isemp");
            String name = entity.getString("name");
            String phone = entity.getString("phonenum");
            //1 保存时“企业邮箱”校验格式
            String email = entity.getString("email");
            this.checkEmail(dataEntity, email);
            //基础资料（员工）
            DynamicObject employee = entity.getDynamicObject("employee");

            // The committee id read here is shared by both duplicate queries and by the later
            // lookup of the committee's effective date.
            long commId = entity.getLong("comm.id");
            QFilter commFilter = new QFilter("comm", "=", commId);
            // Only members in the effective or waiting-to-take-effect status count as duplicates,
            // so members in any other status never block a new entry.
            QFilter userStatusFilter = new QFilter("userstatus", "in", new String[]{CommUserStatusEnum.EFFECT.getNumber(), CommUserStatusEnum.WAIT_EFFECT.getNumber()});

            /*
            2、针对非人员维度成员：
            （1）同一专委会组织下，满足“姓名”+“手机号码”+“当前状态为正式或待生效”的成员，不允许再次新增相同的人，提示：姓名**和手机号码**与**重复，请确认。
            （2）相同姓名+同一专家/员工可以添加进入不同的专委会组织
            */
            if ("0".equals(isEmp) && HRStringUtils.isNotEmpty(name) && HRStringUtils.isNotEmpty(phone)) {
                QFilter nameFilter = new QFilter("name", "=", name);
                QFilter phoneFilter = new QFilter("phonenum", "=", phone);
                // The record's own id is excluded, so saving an existing member again does not
                // match its own stored row.
                QFilter idFilter = new QFilter("id", "!=", entity.getLong("id"));
                boolean exists = commOrgUserDomainService.isExists(new QFilter[]{nameFilter, phoneFilter, commFilter, userStatusFilter, idFilter});
                if (exists) {
                    // MessageFormat puts the member's name into the {0} placeholder of the loaded
                    // text.
                    String errorMsg = MessageFormat.format(ResManager.loadKDString("姓名和手机号码与{0}重复，请确认", "CommOrgUserSaveValidator_0", "tdc-tdcs-opplugin"), name);
                    this.showErrorMessage(errorMsg, dataEntity);
                }
            }

            /*
            3、针对人员维度成员：
            （1）若选择了“人员”维度，则必须选择“人员”；
            （2）同一专委会组织下，满足“人员”+“当前状态为正式或待生效”的成员，不允许再次新增相同的人，提示：无法重复添加成员
             */
            if ("1".equals(isEmp)) {
                if (employee == null) {
                    String errorMsg = ResManager.loadKDString("请按要求填写“人员”。", "CommOrgUserSaveValidator_9", "tdc-tdcs-opplugin");
                    this.showErrorMessage(errorMsg, dataEntity);
                    continue;
                } else {
                    if (!HRObjectUtils.isEmpty(employee)) {
                        // Matching uses the employee's primary key, so for employee members only
                        // the person matters, not the name or phone.
                        QFilter empFilter = new QFilter("employee", "=", employee.getPkValue());
                        QFilter idFilter = new QFilter("id", "!=", entity.getLong("id"));
                        boolean exists = commOrgUserDomainService.isExists(new QFilter[]{empFilter, commFilter, userStatusFilter, idFilter});
                        if (exists) {
                            String errorMsg = ResManager.loadKDString("无法重复添加成员。", "CommOrgUserSaveValidator_4", "tdc-tdcs-opplugin");
                            this.showErrorMessage(errorMsg, dataEntity);
                        }
                    }
                }
            }


            /*
            1、保存专家/员工时校验：
            （1）请为成员分配一个主角色；
            （2）只可选择一个主角色；
            （3）请为成员分配至少一个角色；
             */
            DynamicObjectCollection roleEntry = entity.getDynamicObjectCollection("roleentry");
            // At this point only the first row is tested for a missing role. Missing roles in
            // later rows are caught by the loop below.
            if (CollectionUtils.isEmpty(roleEntry) || roleEntry.get(0).getDynamicObject("commrole") == null) {
                String errorMsg = ResManager.loadKDString("请为成员分配至少一个角色。", "CommOrgUserSaveValidator_3", "tdc-tdcs-opplugin");
                this.showErrorMessage(errorMsg, dataEntity);
                continue;
            } else {
                // An AtomicBoolean is used because the lambda cannot assign a local variable. A
                // row without a role or without an effective date adds one error and stops this
                // record's checks. This also guarantees that every row has an effective date
                // before the sorting and comparisons further down.
                AtomicBoolean checkPass = new AtomicBoolean(true);
                roleEntry.forEach(dynamicObject -> {
                    if (dynamicObject.get("commrole") == null) {
                        checkPass.set(false);
                    }
                    if (dynamicObject.get("roleeffectdate") == null) {
                        checkPass.set(false);
                    }
                });
                if(!checkPass.get()){
                    String errorMsg = ResManager.loadKDString("请为每行角色填写“角色”和“生效日期”。", "CommOrgUserSaveValidator_10", "tdc-tdcs-opplugin");
                    this.showErrorMessage(errorMsg, dataEntity);
                    continue;
                }
            }


            // Main roles are the rows whose ismain value is "1".
            List<DynamicObject> mainRoles = roleEntry.stream().filter(role -> "1".equals(role.getString("ismain"))).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(mainRoles) || roleEntry.get(0).getDynamicObject("commrole") == null) {
                String errorMsg = ResManager.loadKDString("请为成员分配一个主角色。", "CommOrgUserSaveValidator_1", "tdc-tdcs-opplugin");
                this.showErrorMessage(errorMsg, dataEntity);
            } else {
                if (mainRoles.size() > 1) {
                    // 若失效日期早于当前日期，则视为无效值，格式化当前日期以便计算当前主角色数量
                    Date now = HRDateTimeUtils.dateFormatDate(new Date());
                    // A main role still counts when it has no expiry date or when its expiry is
                    // today or later. For example, two main rows, one that expired yesterday and
                    // one with no expiry, give a count of 1 and pass.
                    long effectMainRole = mainRoles.stream().filter(d -> d.getDate("roleexpiredate") == null
                            || now.compareTo(d.getDate("roleexpiredate")) <= 0).count();
                    if(effectMainRole > 1){
                        String errorMsg = ResManager.loadKDString("只可选择一个主角色。", "CommOrgUserSaveValidator_2", "tdc-tdcs-opplugin");
                        this.showErrorMessage(errorMsg, dataEntity);
                    }
                }
            }

            /*
            4、角色维度：
            （1）所选角色的生效日期必须不早于专委会组织架构的生效日期，提示：“xxxx”角色生效日期需晚于等于专委会生效日期。
            （2）失效日期必须晚于或等于生效日期。
            （3）以上均通过时，各角色的生效期之间不可出现断档。
            */
            Date commEffectiveDate = commOrgDomainService.queryOne(commId).getDate("bsed");
            // This flag becomes false if any role breaks either date rule, and in that case the
            // gap check is skipped.
            boolean compareDate = true;
            for (DynamicObject roleObj : roleEntry) {
                Date roleEffectDate = roleObj.getDate("roleeffectdate");
                Date roleExpireDate = roleObj.getDate("roleexpiredate");
                String roleName = roleObj.getString("commrole.name");
                // An expiry date equal to the effective date is accepted, and the check applies
                // only when both dates are present.
                if (roleExpireDate != null && roleEffectDate != null && roleEffectDate.compareTo(roleExpireDate) > 0) {
                    //失效日期
                    String errorMsg = ResManager.loadKDString("“{0}”角色的失效日期必须晚于或等于生效日期。", "CommOrgUserSaveValidator_5", "tdc-tdcs-opplugin", roleName);
                    this.showErrorMessage(errorMsg, dataEntity);
                    compareDate = false;
                }
                if (commEffectiveDate != null && roleEffectDate != null && roleEffectDate.compareTo(commEffectiveDate) < 0) {
                    String errorMsg = ResManager.loadKDString("“{0}”角色生效日期需晚于等于专委会生效日期。", "CommOrgUserSaveValidator_7", "tdc-tdcs-opplugin", roleName);
                    this.showErrorMessage(errorMsg, dataEntity);
                    compareDate = false;
                }
            }
            if (compareDate) {
                this.dateIsContinuous(roleEntry, dataEntity);
            }
        }
    }

    /**
     * 邮箱校验
     */
    public void checkEmail(ExtendedDataEntity dataEntity, String email) {
        // An empty email is not checked. An invalid format adds a warning, which does not count as
        // an error.
        if (!StringUtils.isEmpty(email)) {
            boolean flag = kd.bos.dataentity.utils.StringUtils.isEmail(email);
            if (!flag) {
                //校验邮箱格式
                this.addWarningMessage(dataEntity, ResManager.loadKDString("请按要求填写“邮箱”。", "CommOrgUserSaveValidator_8", "tdc-tdcs-opplugin"));
            }
        }
    }

    /*
     * 校验各个角色的生效日期之间的衔接关系
     */
    private void dateIsContinuous(DynamicObjectCollection roleEntry, ExtendedDataEntity dataEntity) {
        //以角色生效时间排序
        List<DynamicObject> sortedRoleObjs = roleEntry.stream().sorted(Comparator.comparing(r -> r.getDate("roleeffectdate")))
                .collect(Collectors.toList());
        // 首次初始化  以生效日期最早的角色的失效日期为基准值
        Date lastDate = sortedRoleObjs.get(0).getDate("roleexpiredate");
        // lastDate holds the latest expiry seen so far. A null value means the roles stay in force
        // with no end, which covers every later role, so the loop stops.
        for (int i = 0; i < sortedRoleObjs.size() - 1 && lastDate != null; i++) {
            DynamicObject nextRoleObj = sortedRoleObjs.get(i + 1);
            boolean isContinue = true;
            Date nextEffectDate = nextRoleObj.getDate("roleeffectdate");
            Date nextExpireDate = nextRoleObj.getDate("roleexpiredate");
            // 两个角色的生效日期之间存在断档
            if (lastDate != null && lastDate.compareTo(nextEffectDate) < 0) {
                String errorMsg = ResManager.loadKDString("各角色的生效期之间不可出现断档，请确认。", "CommOrgUserSaveValidator_6", "tdc-tdcs-opplugin");
                this.showErrorMessage(errorMsg, dataEntity);
                isContinue = false;
            } else {
                // 角色生效日期有效，继续遍历生效日期和角色失效日期，其中最晚的失效日期作为下个角色的基准值
                if (nextExpireDate == null || nextExpireDate.after(lastDate)) {
                    lastDate = nextExpireDate;
                }
            }
            // Only the first gap found is reported.
            if (!isContinue) {
                break;
            }
        }
    }

    /**
     * 统一日志打印
     */
    private void showErrorMessage(String errorMsg, ExtendedDataEntity dataEntity) {
        // The bill's primary key is logged with the message, so failures can be traced to the
        // record.
        logger.info(MessageFormat.format("{0} this dataEntity is : {1}", errorMsg, dataEntity.getBillPkId()));
        this.addErrorMessage(dataEntity, errorMsg);
    }
}
