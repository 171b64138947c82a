/*
 * The statuses of a committee member: in effect, waiting to take effect, exited, and departed.
 * Each is stored on the member (and on its certification group rows) by its short code.
 */
package kd.tdc.tdcs.enums.commorg;

public enum CommUserStatusEnum {

    EFFECT("1"),
    WAIT_EFFECT("2"),
    EXIT("3"),
    DIMISSION("4");

    private final String number;

    CommUserStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
