/*
 * Talent pool and certification group saves, run as the platform runs them: the pool's creation
 * date, admin orgs and head-count limit, and the group's departed-member merge and duplicate check.
 */
package kd.tdc.tdcs.opplugin.web.talentpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tdc.tdcs.OperationTestBase;
import kd.tdc.tdcs.opplugin.web.certificationgroup.CertGroupSaveOp;

/**
 * Pool tests build tdcs_talentpool records with entry rows through row, run TalentPoolOp under
 * save, submit or audit, and compare the stored result with what was sent. Group tests do the same
 * with CertGroupSaveOp on tdcs_certgroup records, whose certcentry and quitcertcentry rows hold
 * current and departed members. Operation keys other than save are run too, to check that they
 * leave dates, admin orgs and rows unchanged.
 */
class TalentPoolAndCertGroupTest extends OperationTestBase {

    /**
     * getDynamicObjectCollection creates an empty collection when the property is absent, so a
     * pool without allapplyadminorg rows gives an empty list here instead of failing.
     */
    private static List<Long> adminOrgIds(DynamicObject pool) {
        return pool.getDynamicObjectCollection("allapplyadminorg").stream()
                .map(row -> row.getLong("fbasedataid")).collect(Collectors.toList());
    }

    @Test
    void savesPoolWithCreationDateAndAdminOrgsOfItsEntries() {
        DynamicObject pool = record("tdcs_talentpool", "islimitpersonnum", true, "personnumlimit", 20);
        // This preset org 99 is not among the entry orgs. The assertion below expects the save to
        // replace the whole multi-select with the entries' orgs, so 99 should disappear.
        row(pool, "allapplyadminorg", "fbasedataid", 99L);
        row(pool, "entryentity", "applyadminorg", stored("bos_adminorg"));
        row(pool, "entryentity", "applyadminorg", stored("bos_adminorg"));

        assertTrue(run("save", new TalentPoolOp(), pool).isSuccess());

        DynamicObject saved = all("tdcs_talentpool")[0];
        assertNotNull(saved.getDate("createpooldate"));
        // Reads through each entry's reference with applyadminorg.id, giving the two stored org
        // ids in entry order. The comparison is by position, so the order must match as well.
        List<Long> entryOrgIds = pool.getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getLong("applyadminorg.id")).collect(Collectors.toList());
        assertEquals(entryOrgIds, adminOrgIds(saved));
    }

    @Test
    void submitKeepsCreationDateAndOrgsOfPoolWithoutEntriesAndOtherKeysChangeNothing() {
        // A fixed date, which submit is expected to return unchanged rather than overwrite with
        // the current time.
        Date created = new Date(0);
        DynamicObject submitted = row(record("tdcs_talentpool", "createpooldate", created), "allapplyadminorg", "fbasedataid", 5L);
        // This pool has an entry but no creation date. Audit is expected to leave it without a
        // date and without admin orgs, which shows that the filling is tied to save.
        DynamicObject audited = record("tdcs_talentpool");
        row(audited, "entryentity", "applyadminorg", stored("bos_adminorg"));

        assertTrue(run("submit", new TalentPoolOp(), submitted).isSuccess());
        assertTrue(run("audit", new TalentPoolOp(), audited).isSuccess());

        assertEquals(created, reload(submitted).getDate("createpooldate"));
        assertEquals(Collections.singletonList(5L), adminOrgIds(reload(submitted)));
        assertNull(reload(audited).getDate("createpooldate"));
        assertTrue(adminOrgIds(reload(audited)).isEmpty());
    }

    @Test
    void refusesPoolThatLimitsHeadCountWithoutALimit() {
        // The first pool limits head count but has no personnumlimit, and the second does not
        // limit it. One error and one stored pool show that the check refuses only the offending
        // record.
        OperationResult result = run("save", new TalentPoolOp(), record("tdcs_talentpool", "islimitpersonnum", true),
                record("tdcs_talentpool", "islimitpersonnum", false));
        assertEquals(Collections.singletonList("请按要求填写“人数上限”。"), result.getValidateErrors());
        assertEquals(1, all("tdcs_talentpool").length);
    }

    @Test
    void savesCertGroupWithDepartedMembersMergedIntoMembers() {
        DynamicObject member = stored("tdcs_commorguser", "name", "张三");
        DynamicObject departed = stored("tdcs_commorguser", "name", "李四");
        DynamicObject employee = stored("hrpi_employee");
        DynamicObject group = row(record("tdcs_certgroup"), "certcentry", "ctteeper", member, "membername", "张三");
        // The departed row fills every quit field, so the assertion below can check each field's
        // move into the matching member field, including the row id 88 and the unique key.
        row(group, "quitcertcentry", "id", 88L, "quitmembername", "李四", "quitmembernumber", "N2", "quitcertmbrrole", 3L,
                "quitsource", "1", "quitisemp", "1", "quitremark", "离开", "quitperson", employee, "quitctteeper", departed,
                "quituserstatus", "3", "quituniquekey", "k2");

        assertTrue(run("save", new CertGroupSaveOp(), group).isSuccess());

        List<DynamicObject> rows = all("tdcs_certgroup")[0].getDynamicObjectCollection("certcentry");
        assertEquals(2, rows.size());
        // The merged member is expected after the existing row, at index 1, with 张三's own row left
        // first.
        DynamicObject merged = rows.get(1);
        Object[] expected = {"李四", "N2", 3L, "1", "1", "离开", employee, departed, "3", 88L, "k2"};
        Object[] actual = Arrays.stream(new String[]{"membername", "membernumber", "certmbrrole", "source", "isemp", "remark",
                "employee", "ctteeper", "userstatus", "id", "uniquekey"}).map(merged::get).toArray();
        // DynamicObject does not override equals, so the employee and departed entries compare by
        // identity. The merge must carry over these same record objects, not copies of them.
        assertEquals(Arrays.asList(expected), Arrays.asList(actual));
    }

    @Test
    void refusesDuplicateMemberAndOtherKeysLeaveRows() {
        DynamicObject member = stored("tdcs_commorguser", "name", "张三");
        // The same member is added twice to certcentry, which the save is expected to refuse with
        // a single validate error.
        DynamicObject duplicated = row(row(record("tdcs_certgroup"), "certcentry", "ctteeper", member), "certcentry", "ctteeper", member);
        // This group has only a departed row. After unsubmit its certcentry should still be empty,
        // because the departed-member merge is expected under save only.
        DynamicObject unsubmitted = row(record("tdcs_certgroup"), "quitcertcentry", "quitctteeper", member);

        OperationResult refused = run("save", new CertGroupSaveOp(), duplicated);
        OperationResult other = run("unsubmit", new CertGroupSaveOp(), unsubmitted);

        assertFalse(refused.isSuccess());
        assertEquals(Collections.singletonList("无法重复添加成员。"), refused.getValidateErrors());
        assertTrue(other.isSuccess());
        assertTrue(unsubmitted.getDynamicObjectCollection("certcentry").isEmpty());
        // Neither the refused save nor the unsubmit run leaves a stored group.
        assertEquals(0, all("tdcs_certgroup").length);
    }
}
