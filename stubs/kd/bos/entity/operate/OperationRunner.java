/*
 * Stand-in for the host platform: what the platform does when an operation runs on records. It
 * hands the plug-in its option and a new result, calls onPreparePropertys and onAddValidators,
 * runs the plug-in's validators and then the rule validators, drops each record that got an
 * error, calls beforeExecuteOperationTransaction and beginOperationTransaction, and persists the
 * records left in the args: "save", "saveandnew", "submit" and "audit" save them; "delete"
 * deletes them, refusing a record that a stored record of an entity named in the option variable
 * "checkrefentityids" still references. Exceptions from plug-ins and validators reach the caller.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationRunner {

    private static final List<String> SAVING_KEYS = Arrays.asList("save", "saveandnew", "submit", "audit");

    public static OperationResult run(String operationKey, DynamicObject[] dataEntities, OperateOption option,
                                      AbstractOperationServicePlugIn plugIn, AbstractValidator... ruleValidators) {
        OperationResult result = new OperationResult();
        plugIn.initialize(option, result);
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validatorArgs);
        List<AbstractValidator> validators = new ArrayList<>(validatorArgs.getValidators());
        validators.addAll(Arrays.asList(ruleValidators));

        ExtendedDataEntity[] extended = Arrays.stream(dataEntities).map(ExtendedDataEntity::new)
                .toArray(ExtendedDataEntity[]::new);
        Set<ExtendedDataEntity> failed = new HashSet<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(extended, option, result);
            validator.validate();
            failed.addAll(validator.getFailed());
        }
        DynamicObject[] passed = Arrays.stream(extended).filter(entity -> !failed.contains(entity))
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (dataEntities.length > 0 && passed.length == 0) {
            result.setSuccess(false);
            return result;
        }

        plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, passed));
        BeginOperationTransactionArgs transactionArgs = new BeginOperationTransactionArgs(operationKey, passed);
        plugIn.beginOperationTransaction(transactionArgs);
        DynamicObject[] toPersist = transactionArgs.getDataEntities();
        if (SAVING_KEYS.contains(operationKey)) {
            BusinessDataServiceHelper.save(toPersist);
        } else if ("delete".equals(operationKey)) {
            delete(toPersist, option, result);
        }
        return result;
    }

    private static void delete(DynamicObject[] dataEntities, OperateOption option, OperationResult result) {
        List<DynamicObject> referencing = Arrays.stream(option.getVariableValue("checkrefentityids", "").split(","))
                .filter(entity -> !entity.isEmpty())
                .flatMap(entity -> Arrays.stream(BusinessDataServiceHelper.load(entity, "id", new QFilter[0])))
                .collect(Collectors.toList());
        List<DynamicObject> deletable = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            long id = dataEntity.getLong("id");
            if (referencing.stream().anyMatch(record -> references(record, id))) {
                result.getValidateErrors().add(ResManager.loadKDString("数据已被引用，不能删除。", "OperationRunner_0", "bos-stub"));
            } else {
                deletable.add(dataEntity);
            }
        }
        if (dataEntities.length > 0 && deletable.isEmpty()) {
            result.setSuccess(false);
        }
        BusinessDataServiceHelper.delete(deletable.toArray(new DynamicObject[0]));
    }

    /** Whether a record holds a reference to the id, as a record or a bare id, in a property or an entry row. */
    private static boolean references(DynamicObject record, long id) {
        for (Object value : record.values()) {
            if (value instanceof DynamicObject && ((DynamicObject) value).getLong("id") == id
                    || value instanceof Number && ((Number) value).longValue() == id) {
                return true;
            }
            if (value instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) value).stream().anyMatch(row -> references(row, id))) {
                return true;
            }
        }
        return false;
    }
}
