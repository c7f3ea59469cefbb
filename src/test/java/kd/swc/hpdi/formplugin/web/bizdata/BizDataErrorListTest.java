/*
 * Tests the error-log list of business-data submissions against an in-memory store that is
 * refilled before each test. loadLogsOfTwoOrgs loads two orgs, item groups, bills and six error
 * logs, then makes user 5 current. open builds a list parameter, passes an optional condition map
 * as the custom param "condition", and opens the list through FormView. ids and lastLog read the
 * shown rows and the view's log. Tests use them to assert rows, cell values, filter defaults,
 * lookup candidates and the messages that hyperlink clicks log.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.host.DataStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class BizDataErrorListTest {

    private static String daysAgo(int days) {
        // Timestamps are relative to now, so the default last-thirty-days filter keeps matching.
        // days * 86400000L is computed as long, so 40 days (3,456,000,000 ms) does not overflow
        // int. The default time zone is used for formatting.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    @BeforeEach
    void loadLogsOfTwoOrgs() {
        // Clearing first keeps rows and grants from an earlier test out of this one.
        DataStore.clear();
        String app = "\"app\": \"0NXW1VOPH+QV\", \"permitem\": \"47150e89000000ac\"";
        // User 5 is granted org 1 for hpdi_bizdatabill and org 2 only for hpdi_bizdata. A data
        // rule hides logs whose item group number is S. Of logs 21–26, three are left out of the
        // default list: 23 is in org 2, 24 uses group 12 (number S), and 25 is 40 days old.
        DataStore.load("{\"bos_user\": [{\"id\": 5}, {\"id\": 6}], \"bos_org\": [{\"id\": 1, \"name\": \"East\"}, {\"id\": 2, \"name\": \"South\"}],"
            + " \"perm_orggrant\": [{\"id\": 1, \"user\": 5, \"org\": 1, \"entity\": \"hpdi_bizdatabill\", " + app + "},"
            + " {\"id\": 2, \"user\": 5, \"org\": 2, \"entity\": \"hpdi_bizdata\", " + app + "}],"
            + " \"perm_datarule\": [{\"id\": 1, \"user\": 5, \"entity\": \"hpdi_bizdataerrorlog\", " + app
            + ", \"field\": \"bizitemgroup.number\", \"compare\": \"!=\", \"value\": \"S\"}],"
            + " \"hsbs_bizdataobjrule\": [{\"id\": 51}], \"hsbs_bizitem\": [{\"id\": 61}],"
            + " \"hsbs_bizitemgroup\": [{\"id\": 11, \"number\": \"A\", \"name\": \"GA\", \"createorg\": 1, \"modeltype\": \"1\", \"bizdataobjrule\": 51,"
            + " \"entryentity\": [{\"id\": 1, \"bizitem\": 61, \"usestatus\": \"1\"}]},"
            + " {\"id\": 12, \"number\": \"S\", \"name\": \"GS\", \"createorg\": 1}, {\"id\": 13, \"number\": \"B\", \"name\": \"GB\", \"createorg\": 2}],"
            + " \"hpdi_bizdatabill\": [{\"id\": 31, \"billno\": \"B1\", \"org\": 1, \"bizitemgroup\": 11}, {\"id\": 32, \"billno\": \"B2\", \"org\": 2}],"
            + " \"hsbs_bizdataobjrule\": [{\"id\": 1, \"isdefault\": true}],"
            + " \"hpdi_bizdataerrorlog\": ["
            + "{\"id\": 21, \"billno\": \"B1\", \"org\": 1, \"bizitemgroup\": 11, \"operatetime\": \"" + daysAgo(1) + "\", \"matchmorefilenum\": 2, \"notmatchfilenum\": 3},"
            + "{\"id\": 22, \"billno\": \"B9\", \"org\": 1, \"bizitemgroup\": 11, \"operatetime\": \"" + daysAgo(2) + "\", \"matchmorefilenum\": 0, \"notmatchfilenum\": 0},"
            + "{\"id\": 23, \"billno\": \"B1\", \"org\": 2, \"bizitemgroup\": 13, \"operatetime\": \"" + daysAgo(1) + "\", \"matchmorefilenum\": 1, \"notmatchfilenum\": 1},"
            + "{\"id\": 24, \"billno\": \"B1\", \"org\": 1, \"bizitemgroup\": 12, \"operatetime\": \"" + daysAgo(1) + "\", \"matchmorefilenum\": 1, \"notmatchfilenum\": 1},"
            + "{\"id\": 25, \"billno\": \"B1\", \"org\": 1, \"bizitemgroup\": 11, \"operatetime\": \"" + daysAgo(40) + "\", \"matchmorefilenum\": 1, \"notmatchfilenum\": 0},"
            + "{\"id\": 26, \"billno\": \"B2\", \"org\": 1, \"bizitemgroup\": 11, \"operatetime\": \"" + daysAgo(3) + "\", \"matchmorefilenum\": 0, \"notmatchfilenum\": 4}]}");
        // User 6 exists but has no grants; one test switches to it.
        RequestContext.get().setCurrUserId(5L);
    }

    /**
     * Both the form id and the bill form id name the error-log entity. A null condition leaves the
     * custom param unset, so the list applies its own defaults.
     */
    private static ListView open(Map<String, Object> condition) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hpdi_bizdataerrorlog");
        parameter.setBillFormId("hpdi_bizdataerrorlog");
        if (condition != null) {
            parameter.setCustomParam("condition", condition);
        }
        return (ListView) FormView.open(parameter, null);
    }

    private static List<Object> ids(ListView list) {
        // Primary keys come back as Long, so the expected ids are written as 21L and so on.
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static String lastLog(FormView view) {
        // Reads the newest log entry; the log must not be empty.
        return view.getLog().get(view.getLog().size() - 1);
    }

    @Test
    void matchFailColumnShowsTheSumOfBothCountsAndBlankForZero() {
        ListView list = open(null);

        // matchfailnum adds matchmorefilenum and notmatchfilenum. Log 21 gives 2 + 3 = 5 and log
        // 26 gives 0 + 4 = 4. Log 22, with 0 + 0, shows null rather than 0.
        assertEquals(List.of(21L, 22L, 26L), ids(list));
        assertEquals(5, list.getCell(0, "matchfailnum"));
        assertNull(list.getCell(1, "matchfailnum"));
        assertEquals(4, list.getCell(2, "matchfailnum"));
    }

    @Test
    void rowsOutsideTheUsersOrgsOrDataRulesAreNotListed() {
        // Log 23 belongs to org 2 and log 24 to group S, so the org grant or the data rule keeps
        // each of them out.
        assertTrue(ids(open(null)).stream().noneMatch(id -> id.equals(23L) || id.equals(24L)));

        RequestContext.get().setCurrUserId(6L);
        // With no grants, user 6 sees an empty list rather than an unfiltered one.
        assertEquals(List.of(), ids(open(null)));
    }

    @Test
    void filterDefaultsComeFromTheConditionOrAreTheLastThirtyDays() {
        ListView last30 = open(null);
        // With no condition, the first filter column defaults to two values, the bounds of the
        // last thirty days. That window drops log 25, which is 40 days old.
        assertEquals(2, ((CommonFilterColumn) last30.getFilterColumns().get(0)).getDefaultValues().size());
        assertTrue(!ids(last30).contains(25L));

        // A fifty-day window brings log 25 back. The group name GA becomes the default of the
        // second filter column. Log 24 stays hidden by the data rule.
        ListView given = open(Map.of("startdate", daysAgo(50), "enddate", daysAgo(0), "bizitemgroup", "GA"));
        assertEquals(List.of("GA"), ((CommonFilterColumn) given.getFilterColumns().get(1)).getDefaultValues());
        assertEquals(List.of(21L, 22L, 25L, 26L), ids(given));
    }

    @Test
    void billnoLinkOpensTheBillReadOnlyOrTellsWhyNot() {
        ListView list = open(null);

        // Row 0 is log 21. Its bill number B1 matches bill 31 in org 1, which the user may read,
        // so the bill opens in VIEW status.
        list.hyperLinkClick("billno", 0);
        FormView bill = list.getOpenChild();
        assertEquals(31L, ((BaseShowParameter) bill.getFormShowParameter()).getPkId());
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());

        // Row 1 is log 22, whose bill number B9 matches no bill. Row 2 is log 26, pointing at bill
        // B2 of org 2, which is not granted for hpdi_bizdatabill. Each click logs an error instead
        // of opening a form.
        list.hyperLinkClick("billno", 1);
        assertEquals("error 关联单据不存在", lastLog(list));
        list.hyperLinkClick("billno", 2);
        assertEquals("error 您没有“查询”“业务数据提报”的数据权限规则，请联系管理员。", lastLog(list));
    }

    @Test
    void itemGroupFilterAndItsLookupOfferOnlyGroupsOfPermittedOrgs() {
        ListView list = open(null);

        // Groups GA and GS were created by org 1. GB belongs to org 2 and is dropped from both the
        // filter candidates and the F7 lookup. GS is still offered even though the data rule hides
        // its rows.
        assertEquals(List.of("GA", "GS"), list.getFilterCandidates().get("bizitemgroup.name"));
        assertEquals(List.of("GA", "GS"), list.filterF7("bizitemgroup.name"));
    }
}
