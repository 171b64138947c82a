/*
 * Saves talent files by handing the submitted records to a batch service, then reading back that
 * batch's progress under the same batch ID and operation type to decide the operation result and
 * what the platform still has to save. Certificate error codes in the progress failures mark the
 * whole operation as failed. Records whose position relation succeeded are split in two. Ones
 * already stored get their common fields copied across and are saved in 1000-record partitions on
 * the operation's own thread, inside its transaction. Ones not yet stored get creator data and
 * become the only data entities left for the platform's own save.
 */
package kd.tdc.tdcs.opplugin.web.talent;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tdcs.bussiness.application.service.TalentFileApplicationService;
import kd.tdc.tdcs.common.bo.talentfile.RosterProgressInfo;
import kd.tdc.tdcs.enums.talentfile.InsertTalentFileErrorEnum;
import kd.tdc.tdcs.opplugin.validator.talent.CertNumValidator;

/**
 * 人才档案保存操作
 */
public final class TalentFileSaveOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(TalentFileSaveOp.class);

    /** 批次ID参数名 **/
    private static final String BATCH_ID = "batchId";
    /** 数据量限制 **/
    private static final int RECORD_LIMIT = 80000;
    /** 更新在操作的线程上执行，与操作同在一个事务中 **/
    private static final Executor UPDATE_EXECUTOR = Runnable::run;
    /** 更新每批次处理数量 **/
    private static final int BATCH_UPDATE_SIZE = 1000;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Loads every field read or written later: "empposrel" supplies the key matched against
        // the service's success set, and the creator and modifier fields are filled in before
        // saving.
        args.getFieldKeys().add("id");     //主键
        args.getFieldKeys().add("employee");
        args.getFieldKeys().add("empposrel");
        args.getFieldKeys().add("number");
        args.getFieldKeys().add("name");
        args.getFieldKeys().add("startdate");
        args.getFieldKeys().add("enddate");
        args.getFieldKeys().add("datastatus");
        args.getFieldKeys().add("org");
        args.getFieldKeys().add("empgroup");
        args.getFieldKeys().add("affiliateadminorg");
        args.getFieldKeys().add("modifier");
        args.getFieldKeys().add("modifytime");
        args.getFieldKeys().add("creator");
        args.getFieldKeys().add("createtime");
    }

    /**
     * 添加证件号验证器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CertNumValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Assigned before the parent call so the inherited limit already holds 80000 when the
        // parent's pre-transaction handling runs.
        super.recordLimit = RECORD_LIMIT;
        super.beforeExecuteOperationTransaction(e);
    }

    /**
     * 进行数据保存，调用人才档案批量处理服务
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        super.beginOperationTransaction(args);

        DynamicObject[] dataEntities = args.getDataEntities();
        // A null or empty batch skips the service entirely and leaves the data entities untouched.
        if (dataEntities != null && dataEntities.length != 0) {
            LOG.info("talentFileSaveOp.beginOperationTransaction dataEntities size{}", dataEntities.length);

            // 获取参数值
            String opType = determineOpType();
            // The same opType and batchId must reach both the batch execution and the progress
            // lookup, because progress is fetched by exactly that pair.
            String batchId = getBatchId();

            // 批量保存
            TalentFileApplicationService talentFileApplicationService = new TalentFileApplicationService();
            talentFileApplicationService.batchExecuteTalentFile(opType, batchId, Arrays.stream(dataEntities).collect(Collectors.toList()));

            // 获取失败信息
            RosterProgressInfo progressInfo = talentFileApplicationService.getProgressInfo(batchId, opType);
            // Failures are keyed by error code; only the two certificate codes below affect the
            // result, and any other code is just left in the map.
            Map<String, List<Map<String, Object>>> failDetailMap = progressInfo.getFailDetailMap();
            if (failDetailMap != null && failDetailMap.size() > 0){
                if (failDetailMap.containsKey(InsertTalentFileErrorEnum.CERT_FORBIDDEN.getNumber())) {
                    getOperationResult().setSuccess(false);
                    getOperationResult().setMessage(InsertTalentFileErrorEnum.CERT_FORBIDDEN.getDesc());
                    LOG.warn("talentFileSaveOp.beginOperationTransaction CERT_FORBIDDEN failDetailMap:{}", failDetailMap);
                }

                // Checked after CERT_FORBIDDEN, so when both codes are present this message
                // replaces the earlier one; success is false either way.
                if (failDetailMap.containsKey(InsertTalentFileErrorEnum.CERT_EXCEPT.getNumber())) {
                    getOperationResult().setSuccess(false);
                    getOperationResult().setMessage(InsertTalentFileErrorEnum.CERT_EXCEPT.getDesc());
                    LOG.warn("talentFileSaveOp.beginOperationTransaction CERT_EXCEPT failDetailMap:{}", failDetailMap);
                }
            }

            // 替换dataEntities，只保留需要新增保存的成功项
            DynamicObject[] retDataEntities = replaceDataEntities(dataEntities, progressInfo);
            // Example: 5 records submitted and 3 succeed, 2 of which already exist; those 2 are
            // updated in this transaction, and only the remaining 1 is handed back to the platform for
            // saving. No successes yield an empty array.
            args.setDataEntities(retDataEntities);
        }
    }

    /**
     * 获取本次执行的操作类型，默认为0
     */
    private String determineOpType() {
        OperateOption option = this.getOption();
        // Reads the "type" option and falls back to "0" when it is absent.
        return option.getVariableValue("type", "0");
    }

    /**
     * 获取批次ID，未传入时随机生成
     */
    private String getBatchId() {
        OperateOption option = this.getOption();
        // The fallback is built on every call: a 32-character UUID hex string without hyphens, cut
        // to its first 16 characters. It is called once per transaction, so both service calls
        // share the value.
        return option.getVariableValue(BATCH_ID, UUID.randomUUID().toString().replace("-", "").substring(0,16));
    }

    /**
     * 处理执行成功的数据：已存在的人才档案更新字段后在本事务中保存，不存在的人才档案补充创建信息后返回
     * @param talentFiles 页面提交的数据
     * @param progressInfo 进度信息
     * @return 需要新增保存的数据
     */
    private DynamicObject[] replaceDataEntities(DynamicObject[] talentFiles, RosterProgressInfo progressInfo) {
        // Holds the position relation IDs the service processed successfully.
        Set<Long> successDetail = progressInfo.getSuccessDetail();
        if (successDetail == null || successDetail.size() == 0) {
            return new DynamicObject[0];
        }

        TalentFileApplicationService talentFileApplicationService = new TalentFileApplicationService();
        //按任职经历ID查询已存在的人才档案
        Map<Long, DynamicObject> talentFileMap = talentFileApplicationService.queryByEmpPosId(successDetail);

        // One timestamp and one user ID are shared by every record in this batch.
        Date nowDate = HRDateTimeUtils.getNowDate();
        long currUserId = RequestContext.get().getCurrUserId();
        List<DynamicObject> saveTalentFiles = new LinkedList<>();   // 需要进行save操作的人才档案列表
        List<DynamicObject> updateTalentFiles = new LinkedList<>(); // 需要进行update操作的人才档案列表

        for (DynamicObject talentFile : talentFiles) {

            long empposrelId = talentFile.getLong("empposrel.id");
            // Submitted records whose position relation is not in the success set are dropped:
            // neither saved nor updated.
            if (successDetail.contains(empposrelId)) {
                // The stored record is modified rather than the submitted one, so it keeps its own
                // id and any fields that are not copied.
                DynamicObject retTalentFile = talentFileMap.get(empposrelId);
                if (retTalentFile != null) {
                    setDynamicValue(nowDate, currUserId, retTalentFile, talentFile);
                    updateTalentFiles.add(retTalentFile);
                } else {
                    // Only records with no existing talent file get creator data; existing ones
                    // keep theirs and get modifier data instead.
                    talentFile.set("creator", currUserId);
                    talentFile.set("createtime", nowDate);
                    saveTalentFiles.add(talentFile);
                }
            }
        }

        if (!updateTalentFiles.isEmpty()) {
            // Blocks until every partition has finished, so the updates complete before this
            // transaction continues.
            batchSaveUpdateTalentFiles(updateTalentFiles);
        }

        return saveTalentFiles.toArray(new DynamicObject[0]);
    }

    /**
     * 分批更新人才档案数据
     * @param updateTalentFiles 需要更新的人才档案列表
     */
    private void batchSaveUpdateTalentFiles(List<DynamicObject> updateTalentFiles) {
        // 将更新列表分割成多个子列表进行批量更新，每批处理1000条
        List<List<DynamicObject>> partitions = Lists.partition(updateTalentFiles, BATCH_UPDATE_SIZE);
        // Example: 2500 records become partitions of 1000, 1000 and 500, giving three tasks.
        // Lists.partition returns consecutive views of the list.
        LOG.info("batchSaveUpdateTalentFiles start, total:{}, partitions:{}", updateTalentFiles.size(),  partitions.size());

        // 获取与当前操作相关的请求上下文信息，用于在更新任务中保持上下文一致性
        RequestContext rc = RequestContext.get();
        List<CompletableFuture<Void>> futures = new ArrayList<>(partitions.size());
        for (int i = 0; i < partitions.size(); i++) {
            // Effectively final copy of the loop index so the lambda can log it.
            int partitionIndex = i;
            List<DynamicObject> partition = partitions.get(i);
            // 在操作的线程上，每个分区进行批量更新
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                try {
                    // Installs the caller's request context, captured on the calling thread, in
                    // the thread that runs the update before the service is used.
                    RequestContext.copyAndSet(rc);
                    TalentFileApplicationService talentFileApplicationService = new TalentFileApplicationService();
                    talentFileApplicationService.save(partition.toArray(new DynamicObject[0]));
                    LOG.info("batchSaveUpdateTalentFiles partition {} success, size: {}", partitionIndex,  partition.size());
                } catch (Exception e) {
                    LOG.error("batchSaveUpdateTalentFiles partition {} failed, size: {}", partitionIndex,  partition.size(), e);
                    // Rethrown so the matching future completes exceptionally; the join then
                    // throws a CompletionException, the operation fails, and its transaction
                    // undoes the partitions already saved.
                    throw new KDBizException("async update talent files failed: " + e.getMessage());
                }
            }, UPDATE_EXECUTOR);

            futures.add(future);
        }

        // 等待所有更新任务完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        // Reached only after every partition has completed without error.
        LOG.info("batchSaveUpdateTalentFiles all partitions submitted, total: {}", updateTalentFiles.size());
    }

    /**
     * 更新人才档案的动态属性，常用字段才更新
     *
     * @param nowDate 当前日期时间
     * @param currUserId 当前用户ID
     * @param dynamicObject 需要更新的动态对象
     * @param talentFile 包含新值的动态对象
     */
    private void setDynamicValue(Date nowDate, long currUserId, DynamicObject dynamicObject, DynamicObject talentFile) {
        // 更新基本信息字段
        setIfChanged(dynamicObject, "employee", talentFile.get("employee"));
        // Only these fields are copied onto existing records; any other submitted values are
        // ignored for them.
        setIfChanged(dynamicObject, "number", talentFile.get("number"));
        setIfChanged(dynamicObject, "name", talentFile.get("name"));
        setIfChanged(dynamicObject, "startdate", talentFile.get("startdate"));
        setIfChanged(dynamicObject, "enddate", talentFile.get("enddate"));
        setIfChanged(dynamicObject, "datastatus", talentFile.get("datastatus"));
        setIfChanged(dynamicObject, "org", talentFile.get("org"));
        setIfChanged(dynamicObject, "affiliateadminorg", talentFile.get("affiliateadminorg"));
        setIfChanged(dynamicObject, "empgroup", talentFile.get("empgroup"));

        // 更新修改人信息
        dynamicObject.set("modifier", currUserId);
        // Modifier and modify time are always set, even when no field actually changed.
        dynamicObject.set("modifytime", nowDate);
    }

    // 只有当新值与旧值不相等时才设置新值
    private void setIfChanged(DynamicObject dynamicObject, String property, Object newValue) {
        Object oldValue = dynamicObject.get(property);
        // Writes only when HRObjectUtils.equals reports a difference, so unchanged properties are
        // not set again.
        if (!HRObjectUtils.equals(oldValue, newValue)) {
            dynamicObject.set(property, newValue);
        }
    }
}
