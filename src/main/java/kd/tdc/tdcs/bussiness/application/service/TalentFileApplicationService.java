/*
 * Runs talent-file batches and reads and writes talent files (tlmg_talentfile). A batch checks the
 * licences of the records' employees: a record whose employee holds no licence fails under
 * CERT_FORBIDDEN, one whose check failed with an error under CERT_EXCEPT, and the others succeed
 * by their employment relation id. The progress is kept under the batch id and operation type, and
 * each batch call starts it afresh, so it holds only what that call did.
 */
package kd.tdc.tdcs.bussiness.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tdc.tdcs.bussiness.domain.license.TDCSCertCommonHelper;
import kd.tdc.tdcs.common.bo.talentfile.RosterProgressInfo;
import kd.tdc.tdcs.enums.talentfile.InsertTalentFileErrorEnum;

public class TalentFileApplicationService {

    private static final String TALENT_FILE = "tlmg_talentfile";
    private static final Map<String, RosterProgressInfo> PROGRESS = new ConcurrentHashMap<>();

    public void batchExecuteTalentFile(String opType, String batchId, List<DynamicObject> talentFiles) {
        List<Long> employeeIds = talentFiles.stream().map(talentFile -> talentFile.getLong("employee.id"))
                .distinct().collect(Collectors.toList());
        // The same check, with the same code and entity, as CertNumValidator.
        Map<String, Object> certRstMap = TDCSCertCommonHelper.prepareVerifyCertCount("250E313JJAPH", TALENT_FILE, employeeIds);
        List<?> notExistIds = (List<?>) certRstMap.get("NEXISTID");
        List<?> exceptIds = (List<?>) certRstMap.get("EXCEPTID");

        RosterProgressInfo progressInfo = new RosterProgressInfo();
        PROGRESS.put(progressKey(batchId, opType), progressInfo);
        for (DynamicObject talentFile : talentFiles) {
            long employeeId = talentFile.getLong("employee.id");
            if (notExistIds.contains(employeeId)) {
                addFail(progressInfo, InsertTalentFileErrorEnum.CERT_FORBIDDEN, talentFile);
            } else if (exceptIds.contains(employeeId)) {
                addFail(progressInfo, InsertTalentFileErrorEnum.CERT_EXCEPT, talentFile);
            } else {
                progressInfo.getSuccessDetail().add(talentFile.getLong("empposrel.id"));
            }
        }
    }

    public RosterProgressInfo getProgressInfo(String batchId, String opType) {
        return PROGRESS.computeIfAbsent(progressKey(batchId, opType), key -> new RosterProgressInfo());
    }

    private static String progressKey(String batchId, String opType) {
        return batchId + "_" + opType;
    }

    /** The stored talent files of these employment relations, keyed by the relation id. */
    public Map<Long, DynamicObject> queryByEmpPosId(Set<Long> empPosIds) {
        return Arrays.stream(BusinessDataServiceHelper.load(TALENT_FILE, "*", new QFilter[]{new QFilter("empposrel", "in", empPosIds)}))
                .collect(Collectors.toMap(talentFile -> talentFile.getLong("empposrel.id"), talentFile -> talentFile, (v1, v2) -> v1));
    }

    public void save(DynamicObject[] talentFiles) {
        BusinessDataServiceHelper.save(talentFiles);
    }

    private void addFail(RosterProgressInfo progressInfo, InsertTalentFileErrorEnum error, DynamicObject talentFile) {
        Map<String, Object> detail = new HashMap<>(4);
        detail.put("empposrel", talentFile.getLong("empposrel.id"));
        detail.put("employee", talentFile.getLong("employee.id"));
        detail.put("message", error.getDesc());
        progressInfo.getFailDetailMap().computeIfAbsent(error.getNumber(), key -> new ArrayList<>()).add(detail);
    }
}
