/*
 * Stand-in for the host platform: the base of a validator. Errors drop their record from the
 * operation; warnings drop nothing.
 */
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private OperationResult result;
    private final Set<ExtendedDataEntity> failed = new HashSet<>();

    /** The stand-in's own: the runner hands the validator the records, option and result. */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, OperationResult result) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.result = result;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        failed.add(dataEntity);
        result.getValidateErrors().add(message);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        result.getValidateWarnings().add(message);
    }

    /** The stand-in's own: the records this validator gave an error. */
    public Set<ExtendedDataEntity> getFailed() {
        return failed;
    }

    public abstract void validate();
}
