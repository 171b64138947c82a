/*
 * The appointment and dismissal relate operations, started as another module starts them: option
 * variables and no records, with the rule validator that narrows the employment relation ids.
 */
package kd.tdc.tdcs.opplugin.web.tenure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.tdc.tdcs.OperationTestBase;
import kd.tdc.tdcs.opplugin.validator.tenure.RelationalRelateValidator;

/**
 * Each test stores a small organisation in storeOrganisation and builds employment relations over
 * it with relation. It then starts RelationalRelateOp or DismissRelationRelateOp through relate
 * with no records, passing only option variables. These are comma-joined ids from ids under
 * empposorgrelIds, appointIds or dismissbillIds, plus chgeventId. The tests then read back every
 * tdcs_relational or tdcs_dismissrelation record to see whether a run added a record or filled in
 * a matching one.
 */
class TenureRelateTest extends OperationTestBase {

    private DynamicObject employee;
    private DynamicObject adminOrg;
    private DynamicObject job;
    private DynamicObject position;

    /**
     * Each organisation record gets a fixed id equal to its boid. Relational records can then hold
     * a bare id such as 503L, and the test compares those numbers with the organisation directly.
     */
    @BeforeEach
    void storeOrganisation() {
        employee = stored("hrpi_employee", "name", "张三");
        adminOrg = stored("haos_adminorghr", "id", 501L, "boid", 501L);
        job = stored("hbjm_jobhr", "id", 502L, "boid", 502L);
        // Marked as a management position type, so the rule validator keeps relations on this
        // position.
        position = stored("hbpm_positionhr", "id", 503L, "boid", 503L,
                "positiontype", stored("hbpm_positiontype", "ismanagetype", true));
    }

    /**
     * Every relation shares the one admin org and job, and post may be null for a relation without
     * a position.
     */
    private DynamicObject relation(DynamicObject person, DynamicObject post) {
        return stored("hrpi_empposorgrel", "employee", person, "adminorg", adminOrg, "position", post, "job", job);
    }

    /**
     * Reads the arguments as name and value pairs, so option("a", "1", "b", "2") sets a=1 and b=2.
     * An odd count throws ArrayIndexOutOfBoundsException when it reaches the missing value.
     */
    private static OperateOption option(String... variables) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        return option;
    }

    private static void relate(AbstractOperationServicePlugIn plugIn, OperateOption option) {
        // An empty record array, because the relate operations take their input only from the
        // option variables.
        assertTrue(OperationRunner.run("relate", new DynamicObject[0], option, plugIn).isSuccess());
    }

    private static String ids(DynamicObject... records) {
        // Joins the ids with commas, so records with ids 7 and 8 give "7,8". A record without an
        // id contributes "0", because getLong turns a null into 0.
        return Arrays.stream(records).map(record -> String.valueOf(record.getLong("id"))).collect(Collectors.joining(","));
    }

    @Test
    void pullsAppointmentRelationOnceByEmploymentRelation() {
        DynamicObject relation = relation(employee, position);

        relate(new RelationalRelateOp(), option("empposorgrelIds", ids(relation), "chgeventId", "9"));
        // A second run for the same relation with another change event. The test expects it
        // neither to add a record nor to change the stored variation type, which stays 9.
        relate(new RelationalRelateOp(), option("empposorgrelIds", ids(relation), "chgeventId", "10"));

        DynamicObject[] pulled = all("tdcs_relational");
        assertEquals(1, pulled.length);
        Object[] expected = {employee.getPkValue(), 502L, 503L, 501L, relation.getPkValue(), 9L, USER_ID};
        // job, position and adminorg are read as bare ids, while employee.id and empposrel.id read
        // through the referenced records. getLong turns all of them into plain longs for a single
        // list comparison.
        Object[] actual = Arrays.stream(new String[]{"employee.id", "job", "position", "adminorg", "empposrel.id", "variationtypeid", "creator"})
                .map(pulled[0]::getLong).toArray();
        assertEquals(Arrays.asList(expected), Arrays.asList(actual));
    }

    @Test
    void updatesMatchingUnpulledRelationsInsteadOfAddingOnes() {
        DynamicObject byAppointment = relation(employee, position);
        DynamicObject second = stored("hrpi_employee");
        DynamicObject byPosition = relation(second, position);
        DynamicObject third = stored("hrpi_employee");
        DynamicObject byJob = relation(third, position);
        // Matches byAppointment through appointempposrel.
        stored("tdcs_relational", "employee", employee, "appointempposrel", byAppointment);
        // Matches byPosition on position 503 and admin org 501 even though its job, 1, differs
        // from the relation's job 502.
        stored("tdcs_relational", "employee", second, "position", 503L, "adminorg", 501L, "job", 1L);
        // Matches byJob on job 502 and admin org 501, and has no position.
        stored("tdcs_relational", "employee", third, "job", 502L, "adminorg", 501L);
        // Same job and admin org as the record above, but already marked ispull. It is expected to
        // stay untouched, so three relations update three records and none is added.
        stored("tdcs_relational", "employee", third, "job", 502L, "adminorg", 501L, "ispull", true);

        relate(new RelationalRelateOp(), option("empposorgrelIds", ids(byAppointment, byPosition, byJob)));

        DynamicObject[] relations = all("tdcs_relational");
        assertEquals(4, relations.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(USER_ID, relations[i].getLong("modifier"));
        }
        // Compared by position: the first three stored records gain the relation that matched
        // them, and the ispull record keeps none, which reads as null.
        assertEquals(Arrays.asList(byAppointment.getPkValue(), byPosition.getPkValue(), byJob.getPkValue(), null),
                Arrays.stream(relations).map(relational -> relational.get("empposrel.id")).collect(Collectors.toList()));
    }

    @Test
    void pullsByAppointmentBillsWithOrWithoutEmploymentRelation() {
        DynamicObject relation = relation(employee, position);
        DynamicObject withRelation = stored("tdcs_nominatebill", "employee", employee, "empposrel", relation,
                "aadminorg", adminOrg, "aposition", position, "ajob", job);
        DynamicObject other = stored("hrpi_employee");
        // An existing record for the other employee on the same position and admin org. The bill
        // without an employment relation is expected to fill in this record instead of adding one.
        DynamicObject existing = stored("tdcs_relational", "employee", other, "position", 503L, "adminorg", 501L);
        DynamicObject withoutRelation = stored("tdcs_nominatebill", "employee", other, "aadminorg", adminOrg, "aposition", position, "ajob", job);

        // 999 matches no stored bill and is expected to be ignored, not to fail the run.
        relate(new RelationalRelateOp(), option("appointIds", ids(withRelation, withoutRelation) + ",999"));

        DynamicObject[] relations = all("tdcs_relational");
        assertEquals(2, relations.length);
        assertEquals(withoutRelation.getLong("id"), reload(existing).getLong("appointid"));
        // Only the bill with an employment relation adds a record, which comes second after
        // existing. It carries that relation as appointempposrel and the bill's position 503.
        assertEquals(withRelation.getLong("id"), relations[1].getLong("appointid"));
        assertEquals(relation.getPkValue(), relations[1].get("appointempposrel.id"));
        assertEquals(503L, relations[1].getLong("position"));
    }

    @Test
    void validatorKeepsOnlyRelationsWithoutPositionOrOnManagementPositions() {
        DynamicObject unmanaged = stored("hbpm_positionhr", "id", 504L, "boid", 504L,
                "positiontype", stored("hbpm_positiontype", "ismanagetype", false));
        DynamicObject withoutPosition = relation(employee, null);
        DynamicObject managed = relation(stored("hrpi_employee"), position);
        DynamicObject onUnmanaged = relation(stored("hrpi_employee"), unmanaged);
        OperateOption narrowed = option("empposorgrelIds", ids(withoutPosition, managed, onUnmanaged));
        // Holds only the relation on a non-management position, so the validator is expected to
        // narrow the list down to an empty string.
        OperateOption emptied = option("empposorgrelIds", ids(onUnmanaged));

        // The validator goes in with the plugin, and the test reads its effect afterwards from the
        // option it rewrote, not from the run's result.
        OperationRunner.run("relate", new DynamicObject[0], narrowed, new RelationalRelateOp(), new RelationalRelateValidator());
        OperationRunner.run("relate", new DynamicObject[0], emptied, new RelationalRelateOp(), new RelationalRelateValidator());

        // Split into a set because the rewritten list's order is not fixed.
        Set<String> kept = new HashSet<>(Arrays.asList(narrowed.getVariableValue("empposorgrelIds", null).split(",")));
        assertEquals(new HashSet<>(Arrays.asList(ids(withoutPosition), ids(managed))), kept);
        assertEquals("", emptied.getVariableValue("empposorgrelIds", null));
        // The stored relations' employment relation ids must equal the kept ids. The emptied run
        // therefore adds nothing, and the narrowed run adds one record for each kept id.
        assertEquals(kept, Arrays.stream(all("tdcs_relational")).map(relational -> ids(relational.getDynamicObject("empposrel")))
                .collect(Collectors.toSet()));
    }

    @Test
    void employmentRelationIdsTakePriorityOverBillIds() {
        DynamicObject relation = relation(employee, position);
        DynamicObject bill = stored("tdcs_nominatebill", "employee", employee, "aadminorg", adminOrg, "aposition", position, "ajob", job);
        DynamicObject dismissBill = stored("tdcs_dismissbill", "employee", employee,
                "dismisstenure", stored("tdcs_dismisstenure", "empposorgrel", relation));

        relate(new RelationalRelateOp(), option("empposorgrelIds", ids(relation), "appointIds", ids(bill)));
        relate(new DismissRelationRelateOp(), option("empposorgrelIds", ids(relation), "dismissbillIds", ids(dismissBill)));

        // appointid 0 means the value was never set. With both kinds of ids given, the bill ids
        // are ignored.
        assertEquals(0, all("tdcs_relational")[0].getLong("appointid"));
        assertEquals(0, all("tdcs_dismissrelation")[0].getLong("dismissbillid"));
    }

    @Test
    void pullsDismissalRelationsByEmploymentRelation() {
        DynamicObject fresh = relation(employee, position);
        DynamicObject dismissed = relation(employee, position);
        // An existing dismissal relation that points at dismissed only through dismissempposrel.
        // The run is expected to fill its empposrel and variation type rather than add a second
        // record for it.
        DynamicObject existing = stored("tdcs_dismissrelation", "dismissempposrel", dismissed);

        relate(new DismissRelationRelateOp(), option("empposorgrelIds", ids(fresh, dismissed), "chgeventId", "4"));

        DynamicObject[] relations = all("tdcs_dismissrelation");
        assertEquals(2, relations.length);
        assertEquals(dismissed.getLong("id"), reload(existing).getLong("empposrel"));
        assertEquals(4L, reload(existing).getLong("variationtypeid"));
        Object[] expected = {fresh.getPkValue(), employee.getPkValue(), 4L, USER_ID};
        // getLong takes the primary key of a referenced record, so empposrel compares as an id
        // whether it is held as a record or as a bare id.
        Object[] actual = Arrays.stream(new String[]{"empposrel", "employee.id", "variationtypeid", "creator"}).map(relations[1]::getLong).toArray();
        assertEquals(Arrays.asList(expected), Arrays.asList(actual));
    }

    @Test
    void pullsDismissalRelationsByDismissalBills() {
        DynamicObject fresh = relation(employee, position);
        DynamicObject linked = relation(employee, position);
        // An existing record already linked to linked through empposrel. linkedBill should then
        // fill its dismissbillid and dismissempposrel, while freshBill adds the second record.
        DynamicObject existing = stored("tdcs_dismissrelation", "empposrel", linked, "employee", employee);
        DynamicObject freshBill = stored("tdcs_dismissbill", "employee", employee,
                "dismisstenure", stored("tdcs_dismisstenure", "empposorgrel", fresh));
        DynamicObject linkedBill = stored("tdcs_dismissbill", "employee", employee,
                "dismisstenure", stored("tdcs_dismisstenure", "empposorgrel", linked));

        relate(new DismissRelationRelateOp(), option("dismissbillIds", ids(freshBill, linkedBill) + ",999"));

        DynamicObject[] relations = all("tdcs_dismissrelation");
        assertEquals(2, relations.length);
        assertEquals(linkedBill.getLong("id"), reload(existing).getLong("dismissbillid"));
        assertEquals(linked.getLong("id"), reload(existing).getLong("dismissempposrel"));
        Object[] expected = {fresh.getPkValue(), freshBill.getPkValue(), employee.getPkValue(), USER_ID};
        Object[] actual = Arrays.stream(new String[]{"dismissempposrel", "dismissbillid", "employee.id", "creator"}).map(relations[1]::getLong).toArray();
        assertEquals(Arrays.asList(expected), Arrays.asList(actual));
    }

    @Test
    void skipsDismissalBillsWithoutEmploymentRelation() {
        DynamicObject relation = relation(employee, position);
        DynamicObject withRelation = stored("tdcs_dismissbill", "employee", employee,
                "dismisstenure", stored("tdcs_dismisstenure", "empposorgrel", relation));
        // The dismissal tenure has no empposorgrel, so the bill has no employment relation to link
        // and is expected to be skipped without failing the run.
        DynamicObject withoutRelation = stored("tdcs_dismissbill", "employee", employee,
                "dismisstenure", stored("tdcs_dismisstenure"));

        relate(new DismissRelationRelateOp(), option("dismissbillIds", ids(withoutRelation, withRelation)));

        DynamicObject[] relations = all("tdcs_dismissrelation");
        assertEquals(1, relations.length);
        // The one record comes from withRelation, although that bill was listed second.
        assertEquals(Arrays.asList(relation.getPkValue(), withRelation.getPkValue()),
                Arrays.asList(relations[0].get("dismissempposrel"), relations[0].get("dismissbillid")));
    }
}
