/*
 * Committee organisations, their roles and members, run as the platform runs them: role save and
 * delete, organisation save with its rules, member save with its rules and derived fields, the
 * main organisation check and the history effective date.
 */
package kd.tdc.tdcs.opplugin.web.commorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tdc.tdcs.OperationTestBase;
import kd.tdc.tdcs.enums.commorg.CommUserStatusEnum;
import kd.tdc.tdcs.opplugin.web.common.HisBsedDefaultOp;

class CommOrgTest extends OperationTestBase {

    private DynamicObject comm;
    private DynamicObject chair;
    private DynamicObject member;

    @BeforeEach
    void storeCommittee() {
        // The committee took effect 365 days ago, so a role row that starts at -400 days is
        // refused below.
        comm = stored("tdcs_commorg", "bsed", daysFromNow(-365));
        chair = stored("tdcs_commorgrole", "name", "主任委员");
        member = stored("tdcs_commorgrole", "name", "委员");
    }

    /**
     * Returns a new, unsaved member of comm. With isEmp "1" it takes its name and number from its
     * employee; with "0" it is identified by name and phone.
     */
    private DynamicObject commUser(String isEmp, Object... properties) {
        DynamicObject user = record("tdcs_commorguser", properties);
        user.set("comm", comm);
        user.set("isemp", isEmp);
        return user;
    }

    /**
     * Adds one roleentry row to user and returns user, so that rows can be stacked; a null expire
     * date leaves the role open-ended.
     */
    private static DynamicObject role(DynamicObject user, DynamicObject role, String isMain, Date effect, Date expire) {
        return row(user, "roleentry", "commrole", role, "ismain", isMain, "roleeffectdate", effect, "roleexpiredate", expire);
    }

    @Test
    void savesRole() {
        // Two roles are stored before each test, so saving a third leaves three.
        assertTrue(run("save", new CommOrgRoleSaveOp(), record("tdcs_commorgrole", "name", "秘书")).isSuccess());
        assertEquals(3, all("tdcs_commorgrole").length);
    }

    @Test
    void deletesOnlyRolesNoMemberReferences() {
        // The stored member refers to chair only, and nothing refers to member.
        DynamicObject user = commUser("0", "name", "李四", "phonenum", "13800000000");
        save(role(user, chair, "1", daysFromNow(-10), null));

        // Both roles are deleted in one batch. The referenced role gets the single validation
        // error and is kept, while the other is deleted.
        OperationResult result = run("delete", new CommOrgRoleDelOp(), chair, member);

        assertEquals(1, result.getValidateErrors().size());
        assertEquals(Collections.singletonList(chair.getPkValue()),
                Arrays.stream(all("tdcs_commorgrole")).map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    /**
     * Builds an unsaved committee with one job-scope row and one parentcomm row for each parent
     * that is given.
     */
    private DynamicObject commOrg(DynamicObject frame, DynamicObject type, Date bsed, Date registerDate, DynamicObject... parents) {
        DynamicObject org = record("tdcs_commorg", "commframe", frame, "commorgtype", type, "bsed", bsed, "registerdate", registerDate);
        row(org, "jobscmentry", "jobscm", 1L);
        org.getDynamicObjectCollection("parentcomm");
        for (DynamicObject parent : parents) {
            row(org, "parentcomm", "fbasedataid", parent);
        }
        return org;
    }

    @Test
    void savesCommOrgAndRefusesEachBrokenRule() {
        // A committee of the index-1 type saves with no parent; one of the index-2 type is refused
        // without a parent, as the last broken case shows.
        DynamicObject frame = stored("tdcs_commframe", "enable", "1");
        DynamicObject disabledFrame = stored("tdcs_commframe", "enable", "0");
        DynamicObject lowerType = stored("tdcs_commorgtype", "number", "02", "index", 2);
        DynamicObject topType = stored("tdcs_commorgtype", "number", "01", "index", 1);
        DynamicObject parent = stored("tdcs_commorg", "bsed", daysFromNow(-100));

        // An effective date on the registration day passes; one day earlier (-6 against -5) is
        // refused below.
        Date sameDay = daysFromNow(-5);
        assertTrue(run("save", new CommOrgSaveOp(), commOrg(frame, topType, sameDay, sameDay)).isSuccess());
        // A lower committee may start on its parent's effective date of -100 days; at -101 days it
        // is refused.
        assertTrue(run("save", new CommOrgSaveOp(), commOrg(frame, lowerType, daysFromNow(-100), null, parent)).isSuccess());

        DynamicObject noJobScope = commOrg(frame, topType, null, null);
        noJobScope.getDynamicObjectCollection("jobscmentry").clear();
        // Each broken record breaks exactly one rule, so each run must fail with only its matching
        // message: empty job scope, disabled frame, start before registration, start before the
        // parent, and a lower type with no parent.
        DynamicObject[][] broken = {{noJobScope}, {commOrg(disabledFrame, topType, null, null)},
                {commOrg(frame, topType, daysFromNow(-6), daysFromNow(-5))},
                {commOrg(frame, lowerType, daysFromNow(-101), null, parent)},
                {commOrg(frame, lowerType, null, null)}};
        String[] messages = {"管理职位体系范围不可为空", "所属架构的状态发生变化，请重新选择。", "生效日期不能早于成立日期。",
                "生效日期不能早于上级专委会的最早生效日期。", "请按要求填写“上级专委会组织”。"};
        for (int i = 0; i < broken.length; i++) {
            OperationResult result = run("save", new CommOrgSaveOp(), broken[i]);
            assertFalse(result.isSuccess());
            assertEquals(Collections.singletonList(messages[i]), result.getValidateErrors());
        }
        // The count is the two saves above plus comm and parent, so none of the broken records was
        // stored.
        assertEquals(4, all("tdcs_commorg").length);
    }

    @Test
    void savesEmployeeMemberWithFieldsFromRolesAndEmployee() {
        DynamicObject country = stored("bd_country", "name", "中国");
        DynamicObject employee = stored("hrpi_employee", "name", "张三", "empnumber", "E01", "country", country);
        // Phone, email and bosuser are given so the test can check that the save empties them for
        // an employee member.
        DynamicObject user = commUser("1", "employee", employee, "phonenum", "1", "email", "a@b.cn", "bosuser", 3L);
        // The chair role runs from -30 to +60 days and the member role from -10 to +90; the two
        // overlap, so there is no gap.
        role(user, chair, "1", daysFromNow(-30), daysFromNow(60));
        role(user, member, "0", daysFromNow(-10), daysFromNow(90));

        assertTrue(run("save", new CommOrgUserSaveOp(), user).isSuccess());

        DynamicObject saved = all("tdcs_commorguser")[0];
        // Today falls inside both role windows, so the member is in effect.
        assertEquals(CommUserStatusEnum.EFFECT.getNumber(), saved.getString("userstatus"));
        // joindate is the earliest start (-30, on row 0), and quitdate is the latest end (+90, on
        // row 1).
        assertEquals(user.getDynamicObjectCollection("roleentry").get(0).getDate("roleeffectdate"), saved.getDate("joindate"));
        assertEquals(user.getDynamicObjectCollection("roleentry").get(1).getDate("roleexpiredate"), saved.getDate("quitdate"));
        assertEquals("张三", saved.getString("name"));
        assertEquals("E01", saved.getString("number"));
        assertEquals(country.getPkValue(), saved.get("country"));
        assertNull(saved.get("phonenum"));
        assertNull(saved.get("email"));
        assertNull(saved.get("bosuser"));
    }

    @Test
    void futureOpenRoleMakesWaitingMemberWithoutQuitDateOrEmployee() {
        // A member that is not an employee but is given an employee reference; the save is
        // expected to drop that reference.
        DynamicObject user = commUser("0", "name", "王五", "phonenum", "139", "employee", stored("hrpi_employee"));
        role(user, chair, "1", daysFromNow(3), null);

        assertTrue(run("save", new CommOrgUserSaveOp(), user).isSuccess());

        DynamicObject saved = all("tdcs_commorguser")[0];
        // No role has started yet, so the status is WAIT_EFFECT; the only row has no expiry, so
        // quitdate stays null.
        assertEquals(CommUserStatusEnum.WAIT_EFFECT.getNumber(), saved.getString("userstatus"));
        assertNull(saved.get("quitdate"));
        assertNull(saved.get("employee"));
        assertEquals("王五", saved.getString("name"));
    }

    @Test
    void memberPastQuitDateExitsAndQuitsCertGroupsOfItsCommittee() {
        // The only role ended yesterday, so this member has passed its quit date when it is saved.
        DynamicObject user = commUser("0", "name", "赵六", "phonenum", "137");
        role(user, chair, "1", daysFromNow(-30), daysFromNow(-1));
        // A second member of the same committee, whose row in the group must stay in effect.
        DynamicObject other = save(commUser("0", "name", "钱七", "phonenum", "136"));
        // The member is stored before the operation runs so that group rows can refer to it.
        save(user);
        DynamicObject group = stored("tdcs_certgroup", "comm", comm);
        // The rows are added after the group is first stored, and the group is then saved again
        // with both rows.
        row(group, "certcentry", "ctteeper", user, "userstatus", CommUserStatusEnum.EFFECT.getNumber());
        row(group, "certcentry", "ctteeper", other, "userstatus", CommUserStatusEnum.EFFECT.getNumber());
        save(group);
        // A group of another committee also holds user; its row must stay EFFECT, because the quit
        // reaches only the groups of the member's own committee.
        DynamicObject otherCommGroup = stored("tdcs_certgroup", "comm", stored("tdcs_commorg"));
        save(row(otherCommGroup, "certcentry", "ctteeper", user, "userstatus", CommUserStatusEnum.EFFECT.getNumber()));

        assertTrue(run("save", new CommOrgUserSaveOp(), user).isSuccess());

        DynamicObject saved = reload(user);
        assertEquals(CommUserStatusEnum.EXIT.getNumber(), saved.getString("userstatus"));
        assertEquals(USER_ID, saved.getLong("modifier"));
        // Only the exiting member's row in its own committee's group changes to EXIT.
        assertEquals(CommUserStatusEnum.EXIT.getNumber(), reload(group).getDynamicObjectCollection("certcentry").get(0).getString("userstatus"));
        assertEquals(CommUserStatusEnum.EFFECT.getNumber(), reload(group).getDynamicObjectCollection("certcentry").get(1).getString("userstatus"));
        assertEquals(CommUserStatusEnum.EFFECT.getNumber(), reload(otherCommGroup).getDynamicObjectCollection("certcentry").get(0).getString("userstatus"));
    }

    @Test
    void refusesSecondActiveMemberOfTheSamePersonInOneCommittee() {
        // Three stored members of comm: in effect, waiting, and exited. Only the first two block a
        // new member of the same person.
        DynamicObject employee = stored("hrpi_employee", "name", "张三");
        save(role(commUser("1", "employee", employee, "userstatus", CommUserStatusEnum.EFFECT.getNumber()), chair, "1", daysFromNow(-5), null));
        save(role(commUser("0", "name", "李四", "phonenum", "135", "userstatus", CommUserStatusEnum.WAIT_EFFECT.getNumber()), chair, "1", daysFromNow(5), null));
        save(role(commUser("0", "name", "周八", "phonenum", "134", "userstatus", CommUserStatusEnum.EXIT.getNumber()), chair, "1", daysFromNow(-5), null));

        OperationResult sameEmployee = run("save", new CommOrgUserSaveOp(), role(commUser("1", "employee", employee), member, "1", daysFromNow(-1), null));
        OperationResult sameNameAndPhone = run("save", new CommOrgUserSaveOp(), role(commUser("0", "name", "李四", "phonenum", "135"), member, "1", daysFromNow(-1), null));
        OperationResult exitedMember = run("save", new CommOrgUserSaveOp(), role(commUser("0", "name", "周八", "phonenum", "134"), member, "1", daysFromNow(-1), null));

        // Employee members clash by employee and other members by name plus phone, and the message
        // names the member already stored. An exited member does not block a new one.
        assertEquals(Collections.singletonList("无法重复添加成员。"), sameEmployee.getValidateErrors());
        assertEquals(Collections.singletonList("姓名和手机号码与李四重复，请确认"), sameNameAndPhone.getValidateErrors());
        assertTrue(exitedMember.isSuccess());
    }

    @Test
    void refusesRoleRowsThatBreakTheRoleRules() {
        // Each member breaks one rule: no main row; two main rows open at once; expiry before
        // effect; a start before the committee (-400 against -365); a gap from -20 to -10 days.
        DynamicObject[] users = {
                role(commUser("0", "name", "a", "phonenum", "1"), member, "0", daysFromNow(-5), null),
                role(role(commUser("0", "name", "b", "phonenum", "2"), chair, "1", daysFromNow(-5), null), member, "1", daysFromNow(-5), null),
                role(commUser("0", "name", "c", "phonenum", "3"), member, "1", daysFromNow(-5), daysFromNow(-10)),
                role(commUser("0", "name", "d", "phonenum", "4"), member, "1", daysFromNow(-400), null),
                role(role(commUser("0", "name", "e", "phonenum", "5"), chair, "1", daysFromNow(-30), daysFromNow(-20)), member, "0", daysFromNow(-10), null)};
        // The third and fourth messages quote the name of the role that breaks the rule.
        String[] messages = {"请为成员分配一个主角色。", "只可选择一个主角色。", "“委员”角色的失效日期必须晚于或等于生效日期。",
                "“委员”角色生效日期需晚于等于专委会生效日期。", "各角色的生效期之间不可出现断档，请确认。"};
        for (int i = 0; i < users.length; i++) {
            assertEquals(Collections.singletonList(messages[i]), run("save", new CommOrgUserSaveOp(), users[i]).getValidateErrors());
        }
        // Two main rows pass when the first ends on the day the second starts, because they are
        // never open together and leave no gap.
        Date handOver = daysFromNow(-20);
        DynamicObject expiredMainAndOpenMain = role(role(commUser("0", "name", "f", "phonenum", "6"),
                chair, "1", daysFromNow(-30), handOver), member, "1", handOver, null);
        assertTrue(run("save", new CommOrgUserSaveOp(), expiredMainAndOpenMain).getValidateErrors().isEmpty());
        // Only the last record was stored; none of the five refused ones was.
        assertEquals(1, all("tdcs_commorguser").length);
    }

    @Test
    void badEmailWarnsButSaves() {
        // An email that does not fit the expected form is only a warning, so the save still
        // succeeds and stores the member.
        OperationResult result = run("save", new CommOrgUserSaveOp(),
                role(commUser("0", "name", "g", "phonenum", "7", "email", "not-an-email"), chair, "1", daysFromNow(-1), null));
        assertTrue(result.isSuccess());
        assertEquals(Collections.singletonList("请按要求填写“邮箱”。"), result.getValidateWarnings());
        assertEquals(1, all("tdcs_commorguser").length);
    }

    @Test
    void checksEveryRecordOfABatchAfterAnIncompleteOne() {
        // Four ways the first record can be incomplete: an employee member with no employee, no
        // role rows, a row without a role, and a row without an effective date.
        DynamicObject[] incomplete = {role(commUser("1"), chair, "1", daysFromNow(-1), null),
                commUser("0", "name", "h", "phonenum", "8"),
                role(role(commUser("0", "name", "i", "phonenum", "9"), chair, "1", daysFromNow(-1), null), null, "0", daysFromNow(-1), null),
                role(role(commUser("0", "name", "k", "phonenum", "11"), chair, "1", daysFromNow(-1), null), member, "0", null, null)};
        for (DynamicObject first : incomplete) {
            // Each batch adds a record with no role at all. Two errors mean that the second record
            // was still checked after the first failed, and the second error is its missing role.
            OperationResult result = run("save", new CommOrgUserSaveOp(), first, commUser("0", "name", "j", "phonenum", "10"));
            assertEquals(2, result.getValidateErrors().size());
            assertEquals("请为成员分配至少一个角色。", result.getValidateErrors().get(1));
        }
        // Both records in every batch failed, so nothing was stored.
        assertEquals(0, all("tdcs_commorguser").length);
    }

    @Test
    void refusesMainOrgOutsideViewAndPassesRecordWithout() {
        DynamicObject inView = stored("bos_org", "name", "总部");
        stored("bos_org_structure", "view", "34", "org", inView);
        DynamicObject otherView = stored("bos_org", "name", "子公司");
        stored("bos_org_structure", "view", "15", "org", otherView);

        // Three records in one batch: one with a main org under view "34", one with a main org
        // under view "15", and one with no main org.
        OperationResult result = run("save", new MainOrgCheckOp(), record("tdcs_talentpool", "mainorg", inView),
                record("tdcs_talentpool", "mainorg", otherView), record("tdcs_talentpool"));

        // Only the view-"15" record is refused; the record without a main org passes and is
        // stored.
        assertEquals(Collections.singletonList("您的“人才管理组织”权限或数据发生变化，请刷新页面。"), result.getValidateErrors());
        assertEquals(2, all("tdcs_talentpool").length);
        assertFalse(Arrays.stream(all("tdcs_talentpool")).anyMatch(pool -> pool.getLong("mainorg.id") == otherView.getLong("id")));
    }

    @Test
    void historyEffectiveDateBecomesToday() {
        run("save", new HisBsedDefaultOp(), record("tdcs_commorg", "bsed", daysFromNow(-10)));
        // The test reads index 1, the record stored after comm. Its effective date of -10 days has
        // been replaced by today, truncated to the day.
        assertEquals(HRDateTimeUtils.truncateDate(new Date()), all("tdcs_commorg")[1].getDate("bsed"));
    }
}
