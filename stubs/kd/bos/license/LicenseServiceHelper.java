/*
 * Stand-in for the host platform's licence service. It always refuses: no employee holds a
 * licence here.
 */
package kd.bos.license;

public class LicenseServiceHelper {

    public static boolean hasLicense(String certCode, String entityNumber, long employeeId) {
        return false;
    }
}
