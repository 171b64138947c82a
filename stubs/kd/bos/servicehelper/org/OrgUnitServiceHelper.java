/*
 * Stand-in for the host platform's organisation service: the orgs of a view, read from the stored
 * bos_org_structure records ("view", "org").
 */
package kd.bos.servicehelper.org;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

    public static List<Long> getAllOrg(String view) {
        return Arrays.stream(BusinessDataServiceHelper.load("bos_org_structure", "org",
                        new QFilter[]{new QFilter("view", "=", view)}))
                .map(structure -> structure.getLong("org.id")).collect(Collectors.toList());
    }
}
