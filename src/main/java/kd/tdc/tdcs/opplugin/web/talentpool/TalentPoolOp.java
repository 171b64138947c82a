/*
 * Fills in talent pool data on save and submit: a creation date when none is set, and the
 * multi-value "allapplyadminorg" field rebuilt from the admin orgs in the "entryentity" rows.
 * Other operation keys change nothing here.
 */
package kd.tdc.tdcs.opplugin.web.talentpool;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tdcs.common.constants.talentpool.pool.TalentPoolConstants;
import kd.tdc.tdcs.opplugin.validator.talentpool.TalentPoolValidator;

public final class TalentPoolOp extends HRDataBaseOp implements TalentPoolConstants {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("enable");
		// Loads the fields this operation and its validator read or write, including
		// "createpooldate" and "allapplyadminorg".
		Collections.addAll(fieldKeys, "islimitpersonnum","createpooldate","personnumlimit","allapplyadminorg","group");
	}


	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);
		args.addValidator(new TalentPoolValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		String operationKey = args.getOperationKey();
		if (HRStringUtils.equals(operationKey, "save")){
			saveFiledValue(args.getDataEntities());
		}
		// Submit runs the same routine as save, so a submitted pool gets the same derived values.
		if (HRStringUtils.equals(operationKey, "submit")){
			saveFiledValue(args.getDataEntities());
		}
	}

	private void saveFiledValue(DynamicObject[] dataEntities){
		for (DynamicObject dy : dataEntities){
			// An existing creation date is kept; only a missing one gets today's date.
			if (dy.getDate("createpooldate") == null){
				dy.set("createpooldate", HRDateTimeUtils.getNowDate());
			}
			DynamicObjectCollection collection = dy.getDynamicObjectCollection("entryentity");
			// A pool without entry rows keeps its current "allapplyadminorg" values untouched.
			if (CollectionUtils.isEmpty(collection)){
				continue;
			}
			List<Long> applyAdminOrgIds = collection.stream().map(item -> item.getDynamicObject("applyadminorg")
					.getLong("id")).collect(Collectors.toList());
			DynamicObjectCollection objectCollection = dy.getDynamicObjectCollection("allapplyadminorg");
			// Cleared and refilled so the field mirrors the entries exactly. Example: entry orgs
			// 10 and 20 give two rows with fbasedataid 10 and 20, replacing any earlier rows; a
			// repeated org gives a repeated row.
			objectCollection.clear();
			for (Long orgId : applyAdminOrgIds) {
				DynamicObject dynamicObject = objectCollection.addNew();
				dynamicObject.set("fbasedataid", orgId);
			}
		}
	}
}
