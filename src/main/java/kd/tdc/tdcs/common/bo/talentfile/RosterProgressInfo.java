/*
 * The progress of one talent-file batch: the employment relations whose records succeeded, and
 * the failed records' details grouped by error number. The batch service fills it.
 */
package kd.tdc.tdcs.common.bo.talentfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RosterProgressInfo {

    private final Set<Long> successDetail = new HashSet<>();
    private final Map<String, List<Map<String, Object>>> failDetailMap = new ConcurrentHashMap<>();

    public Set<Long> getSuccessDetail() {
        return successDetail;
    }

    public Map<String, List<Map<String, Object>>> getFailDetailMap() {
        return failDetailMap;
    }
}
