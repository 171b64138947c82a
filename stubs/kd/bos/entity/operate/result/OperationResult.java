/*
 * Stand-in for the host platform: the outcome of an operation, its message and the validation
 * errors and warnings.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<String> validateErrors = new ArrayList<>();
    private final List<String> validateWarnings = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getValidateErrors() {
        return validateErrors;
    }

    public List<String> getValidateWarnings() {
        return validateWarnings;
    }

    @Override
    public String toString() {
        return "success=" + success + ", message=" + message + ", errors=" + validateErrors + ", warnings=" + validateWarnings;
    }
}
