/*
 * Talent file saves, run as the platform runs them, behind the licence check that the platform's
 * stand-in always refuses: records with employees are refused, by the validator or by the batch
 * check in the transaction, and records without an employee are stored or update their file.
 */
package kd.tdc.tdcs.opplugin.web.talent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperationResult;
import kd.tdc.tdcs.OperationTestBase;
import kd.tdc.tdcs.bussiness.application.service.TalentFileApplicationService;
import kd.tdc.tdcs.enums.talentfile.InsertTalentFileErrorEnum;

/**
 * Each test builds unsaved talent file records through talentFile and runs the save operation with
 * TalentFileSaveOp, either through the inherited run or through OperationRunner with an
 * OperateOption. It then checks the result's messages and what was stored. The option variables
 * batchId and type tie a run to the progress that TalentFileApplicationService reads back. The
 * last test reuses one batch id across two runs, so the second, refused run meets the file that
 * the first run stored.
 */
class TalentFileSaveTest extends OperationTestBase {

    /**
     * Sets the employee, which may be null, and a newly stored employment relation that points at
     * that employee. Each call stores its own relation, so two talent files built here never share
     * an empposrel.
     */
    private static DynamicObject talentFile(DynamicObject employee, Object... properties) {
        DynamicObject relation = stored("hrpi_empposorgrel", "employee", employee);
        DynamicObject talentFile = record("tlmg_talentfile", properties);
        talentFile.set("employee", employee);
        talentFile.set("empposrel", relation);
        return talentFile;
    }

    @Test
    void refusesTalentFilesOfUnlicensedEmployees() {
        // Two records with two different employees, so the test expects one error for each record
        // rather than one for the whole batch.
        OperationResult result = run("save", new TalentFileSaveOp(),
                talentFile(stored("hrpi_employee"), "name", "张三"), talentFile(stored("hrpi_employee"), "name", "李四"));

        assertFalse(result.isSuccess());
        String forbidden = InsertTalentFileErrorEnum.CERT_FORBIDDEN.getDesc();
        // The list is compared in order, so it expects exactly two entries with the same text and
        // nothing else.
        assertEquals(Arrays.asList(forbidden, forbidden), result.getValidateErrors());
        assertEquals(0, all("tlmg_talentfile").length);
    }

    @Test
    void endedTalentFileSkipsValidatorAndFailsInTheBatchCheck() {
        OperationResult result = run("save", new TalentFileSaveOp(),
                talentFile(stored("hrpi_employee"), "enddate", daysFromNow(-1)));

        assertTrue(result.getValidateErrors().isEmpty());
        assertFalse(result.isSuccess());
        assertEquals(InsertTalentFileErrorEnum.CERT_FORBIDDEN.getDesc(), result.getMessage());
        assertEquals(0, all("tlmg_talentfile").length);
    }

    @Test
    void storesNewTalentFilesAndUpdatesExistingOnesUnderTheOptionsBatch() {
        DynamicObject fresh = talentFile(null, "name", "新档案");
        DynamicObject changed = talentFile(null, "name", "新名字");
        // This file is already stored with the same employment relation as changed. Saving changed
        // is expected to update it, so the count stays at two: this file plus fresh, and not
        // three.
        DynamicObject existing = stored("tlmg_talentfile", "empposrel", changed.get("empposrel"), "name", "旧名字", "creator", 1L);
        OperateOption option = OperateOption.create();
        option.setVariableValue("batchId", "batch-1");
        // These two variables name the progress record that the assertion at the end reads back
        // through getProgressInfo("batch-1", "2").
        option.setVariableValue("type", "2");

        // OperationRunner is called directly here because the run helper takes no option to carry
        // batchId and type.
        OperationResult result = OperationRunner.run("save", new DynamicObject[]{fresh, changed}, option, new TalentFileSaveOp());

        assertTrue(result.isSuccess());
        assertEquals(2, all("tlmg_talentfile").length);
        DynamicObject updated = reload(existing);
        assertEquals("新名字", updated.getString("name"));
        // Updating keeps the stored creator, which is 1, and stamps only the modifier fields with
        // the current user.
        assertEquals(1L, updated.getLong("creator"));
        assertEquals(USER_ID, updated.getLong("modifier"));
        assertNotNull(updated.getDate("modifytime"));
        DynamicObject created = reload(fresh);
        assertEquals(USER_ID, created.getLong("creator"));
        assertNotNull(created.getDate("createtime"));
        // The success detail is expected to hold the employment relation ids of both saved
        // records, the updated one and the new one, as a set, so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList(fresh.getLong("empposrel.id"), changed.getLong("empposrel.id"))),
                new TalentFileApplicationService().getProgressInfo("batch-1", "2").getSuccessDetail());
    }

    @Test
    void refusedSaveUnderAReusedBatchIdLeavesTheStoredTalentFile() {
        DynamicObject first = talentFile(null, "name", "旧名字");
        OperateOption option = OperateOption.create();
        option.setVariableValue("batchId", "batch-2");
        assertTrue(OperationRunner.run("save", new DynamicObject[]{first}, option, new TalentFileSaveOp()).isSuccess());
        // This record targets the relation of the file stored just above and carries an employee
        // and a past end date. As in the test before, that should pass the validator and then fail
        // the batch check, this time under the already used batch-2.
        DynamicObject second = record("tlmg_talentfile", "employee", stored("hrpi_employee"),
                "empposrel", first.get("empposrel"), "name", "新名字", "enddate", daysFromNow(-1));

        OperationResult result = OperationRunner.run("save", new DynamicObject[]{second}, option, new TalentFileSaveOp());

        assertEquals(InsertTalentFileErrorEnum.CERT_FORBIDDEN.getDesc(), result.getMessage());
        assertEquals("旧名字", reload(first).getString("name"));
        // The stored file was saved without an employee, so employee.id reads null and getLong
        // turns that null into 0. The refused run has therefore not written its employee onto the
        // stored file.
        assertEquals(0, reload(first).getLong("employee.id"));
    }
}
