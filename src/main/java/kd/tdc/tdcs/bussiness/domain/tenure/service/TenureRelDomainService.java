/*
 * Reads and writes the data of appointment and dismissal relations: positions (hbpm_positionhr),
 * appointment bills (tdcs_nominatebill), dismissal bills (tdcs_dismissbill), and the relations
 * themselves (tdcs_relational, tdcs_dismissrelation).
 */
package kd.tdc.tdcs.bussiness.domain.tenure.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TenureRelDomainService {

    private static final String RELATIONAL = "tdcs_relational";
    private static final String DISMISS_RELATION = "tdcs_dismissrelation";

    /**
     * Like the other two get methods, this loads the entity's records whose id is in ids, with
     * only the listed fields, and keys them by id.
     */
    public Map<Long, DynamicObject> getPositions(String fields, List<Long> ids) {
        return loadById("hbpm_positionhr", fields, ids);
    }

    public Map<Long, DynamicObject> getNominateBills(String fields, List<Long> ids) {
        return loadById("tdcs_nominatebill", fields, ids);
    }

    public Map<Long, DynamicObject> getDismissBills(String fields, List<Long> ids) {
        return loadById("tdcs_dismissbill", fields, ids);
    }

    /**
     * Loads every field of the relations that match the single filter.
     */
    public DynamicObject[] loadRelational(QFilter filter) {
        return BusinessDataServiceHelper.load(RELATIONAL, "*", new QFilter[]{filter});
    }

    public void saveRelationals(DynamicObject[] relationals) {
        BusinessDataServiceHelper.save(relationals);
    }

    /**
     * Returns a new, unsaved relation, which is stored by passing it to saveRelationals.
     */
    public DynamicObject getRelationalEmptyDy() {
        return BusinessDataServiceHelper.newDynamicObject(RELATIONAL);
    }

    /**
     * Loads every field of the dismissal relations that match the single filter.
     */
    public DynamicObject[] loadDismissRelation(QFilter filter) {
        return BusinessDataServiceHelper.load(DISMISS_RELATION, "*", new QFilter[]{filter});
    }

    public void saveDismissRelations(DynamicObject[] dismissRelations) {
        BusinessDataServiceHelper.save(dismissRelations);
    }

    /**
     * Returns a new, unsaved dismissal relation, which is stored by passing it to
     * saveDismissRelations.
     */
    public DynamicObject getDismissRelationEmptyDy() {
        return BusinessDataServiceHelper.newDynamicObject(DISMISS_RELATION);
    }

    /**
     * toMap here has no merge function, so two loaded records with the same id would throw
     * IllegalStateException. An id with no stored record is simply absent from the map.
     */
    private Map<Long, DynamicObject> loadById(String entityNumber, String fields, List<Long> ids) {
        return Arrays.stream(BusinessDataServiceHelper.load(entityNumber, fields, new QFilter[]{new QFilter("id", "in", ids)}))
                .collect(Collectors.toMap(record -> record.getLong("id"), record -> record));
    }
}
