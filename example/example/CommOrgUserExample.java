/*
 * Does the host platform's part for one operation: signs a user in, stores a committee
 * organisation, two roles and an employee, saves a new employee member with two role rows
 * through CommOrgUserSaveOp, and prints the result and the fields the operation derived.
 */
package example;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tdc.tdcs.opplugin.web.commorg.CommOrgUserSaveOp;

public class CommOrgUserExample {

    public static void main(String[] args) {
        // Puts user 1001 into the request context before any save, so the stores below and the
        // operation run as a signed-in user.
        RequestContext.copyAndSet(new RequestContext(1001L));

        // The committee took effect 365 days ago, and both role rows below start after that; the
        // tests refuse a role that starts before its committee's effective date.
        DynamicObject comm = stored("tdcs_commorg", "name", "技术专委会", "bsed", daysFromNow(-365));
        DynamicObject chair = stored("tdcs_commorgrole", "name", "主任委员");
        DynamicObject member = stored("tdcs_commorgrole", "name", "委员");
        DynamicObject country = stored("bd_country", "name", "中国");
        // The tests expect the operation to copy this employee's name, number and country onto a
        // member whose isemp is "1".
        DynamicObject employee = stored("hrpi_employee", "name", "张三", "empnumber", "E0001", "country", country);

        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("tdcs_commorguser");
        user.set("comm", comm);
        user.set("isemp", "1");
        user.set("employee", employee);
        // The tests expect the email of an employee member to be emptied on save, so it is not
        // kept.
        user.set("email", "zhangsan@example.com");
        // Only this row has ismain "1"; the tests refuse a member with no main row, or with two
        // main rows open at the same time.
        DynamicObject chairRow = user.getDynamicObjectCollection("roleentry").addNew();
        chairRow.set("commrole", chair);
        chairRow.set("ismain", "1");
        // The window from -30 to +60 days overlaps the second row's window from -10 to +90, so the
        // roles leave no gap. The tests refuse a gap, and they read joindate from this start (-30)
        // and quitdate from the later end (+90).
        chairRow.set("roleeffectdate", daysFromNow(-30));
        chairRow.set("roleexpiredate", daysFromNow(60));
        DynamicObject memberRow = user.getDynamicObjectCollection("roleentry").addNew();
        memberRow.set("commrole", member);
        memberRow.set("ismain", "0");
        memberRow.set("roleeffectdate", daysFromNow(-10));
        memberRow.set("roleexpiredate", daysFromNow(90));

        // Runs save with the plug-in on this one record; refusals show up in the result's
        // validation errors, where the tests read them.
        OperationResult result = OperationRunner.run("save", new DynamicObject[]{user}, OperateOption.create(), new CommOrgUserSaveOp());
        System.out.println("save: " + result);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // An empty filter array matches every stored member.
        for (DynamicObject saved : BusinessDataServiceHelper.load("tdcs_commorguser", "*", new QFilter[0])) {
            // Both dates are set here because every role row has an expiry date; in the tests, a
            // member whose only role is open-ended gets no quitdate.
            System.out.println("member " + saved.getLong("id") + ": status " + saved.getString("userstatus")
                    + ", joined " + format.format(saved.getDate("joindate"))
                    + ", quits " + format.format(saved.getDate("quitdate"))
                    + ", name " + saved.getString("name") + ", number " + saved.getString("number")
                    + ", country " + saved.get("country"));
        }
    }

    /**
     * Takes alternating key and value arguments, saves the record at once and returns it, so that
     * later records can refer to it.
     */
    private static DynamicObject stored(String entityNumber, Object... properties) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        for (int i = 0; i < properties.length; i += 2) {
            record.set((String) properties[i], properties[i + 1]);
        }
        BusinessDataServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * Shifts the current date and time by whole days, negative for the past; -30 gives the same
     * clock time thirty days ago, and Calendar carries over month and year boundaries.
     */
    private static Date daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
