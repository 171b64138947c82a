/*
 * Stand-in for the host platform: the base of a validator that the platform's rule configuration
 * adds to an operation.
 */
package kd.hr.hbp.business.bizrule.validate.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractHRBizRuleBaseValidator extends AbstractValidator {
}
