// Stand-in for the maker's permission helper: answers from the store's grants (perm_orggrant, perm_datarule) of the current user.
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {

    /**
     * The ids of the orgs where the current user holds the permission item on the entity of the app: one
     * perm_orggrant row (user, org, app, entity, permitem) grants one org.
     */
    public static Set<Long> getPermOrgIds(String appId, String entityNumber, String permItemId) {
        return DataStore.query("perm_orggrant", "org", grantFilters(appId, entityNumber, permItemId), null).stream()
            .map(row -> (Long) row.get("org.id")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The current user's data rules on the entity (perm_datarule rows: field, compare, value; an "in" value
     * lists its values with commas), or null when the user has no rule there.
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        List<DynamicObject> rules = DataStore.query("perm_datarule", "field", grantFilters(appId, entityNumber, permItemId), null);
        if (rules.isEmpty()) {
            return null;
        }
        return rules.stream().map(rule -> new QFilter(rule.getString("field"), rule.getString("compare"),
            rule.getString("compare").trim().toLowerCase().endsWith("in") ? Arrays.asList(rule.getString("value").split("\\s*,\\s*"))
                : rule.getString("value"))).collect(Collectors.toList());
    }

    /** Base data (its "createorg") of the orgs where the current user holds the permission item on the entity. */
    public static QFilter getOrgFilterByOrgPerm(String appId, String entityNumber, String permItemId, String baseDataEntity) {
        return new QFilter("createorg", "in", getPermOrgIds(appId, entityNumber, permItemId));
    }

    /**
     * The user's data rule on a base-data field of the entity: the user's perm_datarule rows of the entity
     * whose field starts with "prop." (e.g. "bizitem.number in 1001,1002"), applied to the base data
     * ("number in ..."); null when there is none.
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String prop, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNumber)
            .and("permitem", "=", permItemId).and("field", "like", prop + ".%");
        QFilter rule = null;
        for (DynamicObject row : DataStore.query("perm_datarule", "field", new QFilter[] {filter}, null)) {
            String compare = row.getString("compare");
            QFilter next = new QFilter(row.getString("field").substring(prop.length() + 1), compare,
                compare.trim().toLowerCase().endsWith("in") ? Arrays.asList(row.getString("value").split("\\s*,\\s*")) : row.getString("value"));
            rule = rule == null ? next : rule.and(next);
        }
        return rule;
    }

    /** The org the current user works in by default: the first org granted the permission item on the entity, or null. */
    public static Long getCurUserHasPermOrg(String orgViewType, String appId, String entityNumber, String permItemId) {
        return getPermOrgIds(appId, entityNumber, permItemId).stream().findFirst().orElse(null);
    }

    /** Whether the current user is a super user (bos_user superuser). */
    public static boolean isSuperUser() {
        DynamicObject user = DataStore.load("bos_user", RequestContext.get().getCurrUserId());
        return user != null && Boolean.TRUE.equals(user.get("superuser"));
    }

    /** The admin orgs where the current user holds the permission item on the entity (perm_orggrant). */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entityNumber, String permItemId, String prop) {
        return getPermOrgIds(appId, entityNumber, permItemId);
    }

    /** Base data that the org may use: the base data it created. */
    public static QFilter getBaseDataFilter(String baseDataEntity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /**
     * The business-data dimensions the current user is granted for the permission item on the entity
     * (perm_dimgrant rows: user, app, entity, permitem, bizdatadim); null when no user is granted any there
     * (dimensions are not controlled for it).
     */
    public static Set<Long> getBizDataDimSetByPermItem(String appId, String entityNumber, String permItemId) {
        QFilter[] anyUser = {new QFilter("app", "=", appId).and("entity", "=", entityNumber).and("permitem", "=", permItemId)};
        if (DataStore.query("perm_dimgrant", "bizdatadim", anyUser, null).isEmpty()) {
            return null;
        }
        return DataStore.query("perm_dimgrant", "bizdatadim", grantFilters(appId, entityNumber, permItemId), null).stream()
            .map(row -> (Long) row.get("bizdatadim.id")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * A page opened inside another (the parent view) works under the parent's rights: when the current
     * user no longer holds any grant (perm_orggrant) on the parent's form, this throws (or, without
     * throwEx, lets it pass). Nothing is checked without a parent.
     */
    public static void checkCancelDataAndFunctionRightWithException(kd.bos.form.IFormView parentView, boolean throwEx) {
        if (parentView == null) {
            return;
        }
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId())
            .and("entity", "=", parentView.getFormShowParameter().getFormId());
        if (throwEx && DataStore.query("perm_orggrant", "org", new QFilter[] {filter}, null).isEmpty()) {
            throw new kd.bos.exception.KDBizException("您在“" + parentView.getFormShowParameter().getFormId() + "”上的权限已被取消，请联系管理员。");
        }
    }

    private static QFilter[] grantFilters(String appId, String entityNumber, String permItemId) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and("app", "=", appId).and("entity", "=", entityNumber).and("permitem", "=", permItemId);
        return new QFilter[] {filter};
    }
}
