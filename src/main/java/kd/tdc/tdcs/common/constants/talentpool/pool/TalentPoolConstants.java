/*
 * Field keys of the talent pool (tdcs_talentpool) that its validator reads.
 */
package kd.tdc.tdcs.common.constants.talentpool.pool;

public interface TalentPoolConstants {

    /** Whether the pool limits its head count. */
    String ISLIMITPERSONNUM = "islimitpersonnum";
    /** The head-count limit. */
    String PERSONNUMLIMIT = "personnumlimit";
}
