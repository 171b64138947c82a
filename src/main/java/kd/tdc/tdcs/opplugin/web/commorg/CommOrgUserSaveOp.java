/*
 * Saves committee-organisation members. CommOrgUserSaveValidator is registered first. Before the
 * transaction, fields are derived from the role rows for each user not already marked departed:
 * status, join date and quit date. For employee users, the name, number and country come from the
 * linked employee. A user whose derived quit date has passed is set to exit and removed from the
 * certification groups of its org. Country data for all employees is fetched once, up front, and
 * shared by the loop.
 */
package kd.tdc.tdcs.opplugin.web.commorg;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tdcs.bussiness.domain.certgroup.service.CertGroupDomainService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.enums.commorg.CommUserStatusEnum;
import kd.tdc.tdcs.opplugin.validator.commorg.CommOrgUserSaveValidator;

public final class CommOrgUserSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new CommOrgUserSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs beforeOperationArgs) {
        super.beforeExecuteOperationTransaction(beforeOperationArgs);
        final CertGroupDomainService certGroupDomainService = new CertGroupDomainService();
        DynamicObject[] dataEntities = beforeOperationArgs.getDataEntities();
        // Ids are taken from every entity, including departed and non-employee users, so the card
        // lookup is a single batch call.
        List<Long> employeeIdList = Arrays.stream(dataEntities).map(entity -> entity.getLong("employee.id")).collect(Collectors.toList());
        // 批量获取员工卡片信息
        Map<Long, Map<String, Object>> employeeMap = IEmployeeService.getInstance().getCardField(employeeIdList);
        for (DynamicObject commOrgUser : dataEntities) {
            String currentStatus = commOrgUser.getString("userstatus");
            // 当用户状态不是已离职时
            if (!HRStringUtils.equals(currentStatus, CommUserStatusEnum.DIMISSION.getNumber())) {
                // 设置用户状态
                List<DynamicObject> effectDateSortedRoleObjs = commOrgUser.getDynamicObjectCollection("roleentry")
                        .stream().sorted(Comparator.comparing(r -> r.getDate("roleeffectdate"))).collect(Collectors.toList());
                Date minRoleEffectDate = effectDateSortedRoleObjs.get(0).getDate("roleeffectdate");
                // 最小角色生效日期<=当前时间，【用户状态】设为【生效中】。否则设为【待生效】
                if (minRoleEffectDate.compareTo(new Date()) <= 0) {
                    commOrgUser.set("userstatus", CommUserStatusEnum.EFFECT.getNumber());
                } else {
                    commOrgUser.set("userstatus", CommUserStatusEnum.WAIT_EFFECT.getNumber());
                }
                //设置离职日期
                List<DynamicObject> expiredDateSortedRoleObjs = commOrgUser.getDynamicObjectCollection("roleentry")
                        .stream().filter(r -> r.getDate("roleexpiredate") != null).sorted(Comparator.comparing(r -> r.getDate("roleexpiredate")))
                        .collect(Collectors.toList());
                // A quit date is set only when every role row has an expire date, and it is the
                // latest of them. Example: roles expiring in 10 and 20 days give a quit date 20
                // days out. If one role has no expire date, the quit date is cleared.
                if ((expiredDateSortedRoleObjs.size() == effectDateSortedRoleObjs.size()) && (effectDateSortedRoleObjs.size() > 0)) {
                    Date maxRoleExpireDate = expiredDateSortedRoleObjs.get(expiredDateSortedRoleObjs.size() - 1).getDate("roleexpiredate");
                    commOrgUser.set("quitdate", maxRoleExpireDate);
                } else {
                    commOrgUser.set("quitdate", null);
                }
                // 设置入职日期
                commOrgUser.set("joindate", minRoleEffectDate);

                // 设置人员信息
                String isEmp = commOrgUser.getString("isemp");
                // When isemp is "1", personal fields come from the employee record, and the phone,
                // email and platform user are cleared. When it is "0", the employee link is
                // cleared. Any other value leaves these fields as entered.
                if (HRStringUtils.equals(isEmp, "1")) {
                    // 员工姓名
                    String employeeName = commOrgUser.getString("employee.name");
                    commOrgUser.set("name", employeeName);
                    // 员工工号
                    String number = commOrgUser.getString("employee.empnumber");
                    commOrgUser.set("number", number);
                    // 手机号、邮箱
                    commOrgUser.set("phonenum", null);
                    commOrgUser.set("email", null);
                    // 所属国家
                    long employeeId = commOrgUser.getLong("employee.id");
                    Map<String, Object> personInfo = employeeMap.get(employeeId);
                    if (!HRMapUtils.isEmpty(personInfo)) {
                        // The country comes from the card map key "country_id". An employee
                        // missing from that map gets no country.
                        commOrgUser.set("country", personInfo.get("country_id"));
                    } else {
                        commOrgUser.set("country", null);
                    }
                    // 用户
                    commOrgUser.set("bosuser", null);
                } else if (HRStringUtils.equals(isEmp, "0")){
                    // 员工
                    commOrgUser.set("employee", null);
                }
                // 退出
                if (commOrgUser.getDate("quitdate") != null && commOrgUser.getDate("quitdate").before(new Date())) {
                    // 设置用户状态
                    commOrgUser.set("userstatus", CommUserStatusEnum.EXIT.getNumber());
                    // 设置修改时间
                    commOrgUser.set("modifytime", new Date());
                    // 设置操作人
                    commOrgUser.set("modifier", RequestContext.get().getCurrUserId());
                    // 按组织退出认证组成员
                    Map<Long, List<Long>> certmemberMap = new HashMap<>(4);
                    // The map has one key, the user's comm org id, pointing to this user's own id,
                    // so each exiting user makes its own quit call.
                    certmemberMap.put(commOrgUser.getDynamicObject("comm").getLong("id"), Lists.newArrayList(commOrgUser.getLong("id")));
                    certGroupDomainService.quit(certmemberMap);
                }
            }
        }

    }
}
