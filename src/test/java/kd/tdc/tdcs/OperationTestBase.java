/*
 * Shared set-up of the operation tests: an empty store and a signed-in user before each test, and
 * short ways to build records and to run an operation through the platform stand-in's runner.
 */
package kd.tdc.tdcs;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class OperationTestBase {

    /**
     * The signed-in user for every test; tests compare a saved record's modifier with it.
     */
    protected static final long USER_ID = 7L;

    @BeforeEach
    void startEmpty() {
        // Clears the store first, so no record from one test reaches the next, then sets the
        // request context for this test.
        BusinessDataServiceHelper.clear();
        RequestContext.copyAndSet(new RequestContext(USER_ID));
    }

    /**
     * Builds the record from alternating key and value arguments without saving it, so a test can
     * hand it to an operation as new data.
     */
    protected static DynamicObject record(String entityNumber, Object... properties) {
        DynamicObject record = new DynamicObject(entityNumber);
        for (int i = 0; i < properties.length; i += 2) {
            record.set((String) properties[i], properties[i + 1]);
        }
        return record;
    }

    /**
     * Saves the record at once, for records that an operation under test must find already stored.
     */
    protected static DynamicObject stored(String entityNumber, Object... properties) {
        return save(record(entityNumber, properties));
    }

    protected static DynamicObject save(DynamicObject record) {
        BusinessDataServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** Adds a row to an entry of the record and returns the record. */
    protected static DynamicObject row(DynamicObject record, String entry, Object... properties) {
        // Adds the row to the record's entry collection in place; returning the record lets calls
        // nest, as in role(role(...)).
        DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < properties.length; i += 2) {
            row.set((String) properties[i], properties[i + 1]);
        }
        return record;
    }

    protected static DynamicObject[] all(String entityNumber) {
        return BusinessDataServiceHelper.load(entityNumber, "*", new QFilter[0]);
    }

    /**
     * Looks the record up again by its id alone, to read what an operation stored.
     */
    protected static DynamicObject reload(DynamicObject record) {
        return BusinessDataServiceHelper.findById(record.getLong("id"));
    }

    protected static Date daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Runs the operation key with a new default option and the given plug-in, on all the records
     * as one batch.
     */
    protected static OperationResult run(String operationKey, AbstractOperationServicePlugIn plugIn, DynamicObject... records) {
        return OperationRunner.run(operationKey, records, OperateOption.create(), plugIn);
    }
}
