package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

/**
 * Tests site reservation and its two-step audit against the running service. Before each test a
 * new unit, applicant, first auditor and second auditor are created, along with a fresh audit
 * module of four states and a site whose type uses that module. Tests then reserve as the
 * applicant, drive or bypass the audit, and check the reservation rows, the Results and the
 * recorded messages.
 */
public class SiteTest extends ServiceTest {

    /**
     * Two days with the same slot, which matches the site's first open slot; one application
     * therefore makes two rows that share one sqid.
     */
    private static final String TIMES = """
            [{"day": "2026-12-20", "start_time": "08:00", "end_time": "10:00"},
             {"day": "2026-12-21", "start_time": "08:00", "end_time": "10:00"}]""";
    private String applicant;
    private String first;
    private String second;
    private String siteId;
    private String siteName;
    /**
     * The module's stateIds in ascending order: indexes 0 and 1 await the first and second
     * auditor, 2 is approved, 3 is rejected.
     */
    private int[] states;

    /**
     * Runs once per class; INSERT IGNORE keeps an existing row with id 1, so reruns on the same
     * database do not fail.
     */
    @BeforeClass
    public static void typeOne() {
        // sites of type 1 tell the applicant of the approval; the test that needs it takes this type over
        dao.execute(Sqls.create("INSERT IGNORE INTO activity_type (id) VALUES (1)"));
    }

    @Before
    public void site() {
        // Each test gets its own site, people and module, so tests share no rows even though the
        // database persists and messages is never cleared.
        site(null);
    }

    /**
     * A site whose type's module is: awaiting the first auditor, awaiting the second, approved, rejected.
     */
    private void site(Integer typeId) {
        String unit = unit();
        applicant = user(unit, "");
        first = user(unit, "");
        second = user(unit, "");
        String module = R.UU32();
        // Without a typeId a new type is created and its generated id is read back through the
        // unique module name.
        if (typeId == null) {
            dao.insert("activity_type", Chain.make("moduleName", module).add("meetingTypeName", "会议室"));
            typeId = dao.fetch("activity_type", Cnd.where("moduleName", "=", module)).getInt("id");
        } else {
            // With a typeId, the existing type is repointed at the new module, so every site of
            // that type follows this workflow.
            dao.update("activity_type", Chain.make("moduleName", module), Cnd.where("id", "=", typeId));
        }
        // Types 0, 0, 3 and 2 are AUDIT, AUDIT, SUCCESS and REJECT. They are inserted in this
        // order so that the lowest stateId is the first awaiting state and passing twice reaches
        // SUCCESS.
        for (int type : new int[]{0, 0, 3, 2}) {
            dao.insert("audit_state", Chain.make("module", module).add("stateName", "状态" + type).add("stateAuditType", type));
        }
        // Reads the generated ids back in ascending stateId so that states lines up with the
        // insert order.
        states = dao.query("audit_state", Cnd.where("module", "=", module).asc("stateId")).stream().mapToInt(row -> row.getInt("stateId")).toArray();
        // The first auditor may act only on the first state and the second auditor only on the
        // second.
        dao.insert("audit_state_user", Chain.make("stateId", states[0]).add("userId", first));
        dao.insert("audit_state_user", Chain.make("stateId", states[1]).add("userId", second));
        siteId = R.UU32();
        siteName = "场地" + module;
        // Open hours are two adjoining slots, so each day offers two bookable slots.
        dao.insert("activity_site_info", Chain.make("id", siteId).add("name", siteName).add("address", "主楼").add("contact_person", "name" + first)
                .add("typeId", typeId).add("state", true)
                .add("open_hours", "[{\"start_time\": \"08:00\", \"end_time\": \"10:00\"}, {\"start_time\": \"10:00\", \"end_time\": \"12:00\"}]"));
    }

    /**
     * The applicant applies for two days; returns the id of one of the application's rows.
     */
    private String reserve() throws Exception {
        // Code 0 is the success code checked throughout; the fetch then returns whichever of the
        // applicant's rows comes first.
        assertEquals(0, call(applicant, "site/info/reserveDo", "siteId", siteId, "times", TIMES, "message", "哺乳").getInt("code"));
        return dao.fetch("activity_site_reserve", Cnd.where("reserve_person_id", "=", applicant)).getString("id");
    }

    private void approve() {
        // Skips auditing by setting every row of the applicant straight to the approved state.
        dao.update("activity_site_reserve", Chain.make("reserve_state", states[2]), Cnd.where("reserve_person_id", "=", applicant));
    }

    private NutMap audit(String auditor, String id, boolean isPass) throws Exception {
        // Only one row id is passed; the tests expect every row of that application to move with
        // it.
        return call(auditor, "site/audit/audit", "ids", id, "auditOpinion", "同意", "isPass", isPass);
    }

    /**
     * The states of the applicant's rows.
     */
    private Set<Integer> applicantStates() {
        // A set, so rows of one application that share a state collapse to one value.
        return dao.query("activity_site_reserve", Cnd.where("reserve_person_id", "=", applicant)).stream()
                .map(row -> row.getInt("reserve_state")).collect(Collectors.toSet());
    }

    private boolean messaged(String login, String text) {
        // Matches the login as a quoted JSON value, as in a message addressed to that login alone,
        // plus the text anywhere in the body; logins are fresh ids, so messages left by other
        // tests do not match.
        return messages.stream().anyMatch(message -> message.contains("\"" + login + "\"") && message.contains(text));
    }

    @Test
    public void openSitesWithOpenTimeAndApprovedCount() throws Exception {
        reserve();
        approve();
        // The site's name is unique to this test, so the first row of the search is this site.
        NutMap site = page(call(applicant, "site/info/pageData", "searchKeyword", siteName)).get(0);
        // With two adjoining open slots, the listing spans from the first start to the last end;
        // its count is the two approved rows.
        assertEquals("08:00 - 12:00", site.getString("open_time"));
        assertEquals(2, site.getInt("count"));
    }

    @Test
    public void myReservationsByMonth() throws Exception {
        reserve();
        // Filtering by the month of the reserved days returns the application with its days joined
        // by commas in order; the month before returns nothing.
        List<NutMap> december = page(call(applicant, "site/info/myReserve", "timeSwitch", false, "time", "2026-12"));
        assertEquals("2026-12-20,2026-12-21", december.get(0).getString("concat_day"));
        assertEquals(siteName, december.get(0).getString("name"));
        assertEquals(0, page(call(applicant, "site/info/myReserve", "timeSwitch", false, "time", "2026-11")).size());
    }

    @Test
    public void siteDetail() throws Exception {
        NutMap site = call(applicant, "site/info/getDetail", "id", siteId).getAs("data", NutMap.class);
        assertEquals(siteName, site.getString("name"));
        // The detail returns open_hours parsed back into a list; its second slot ends at 12:00.
        assertEquals("12:00", site.getList("open_hours", NutMap.class).get(1).getString("end_time"));
    }

    @Test
    public void slotsOfADayWithApprovedOnesTaken() throws Exception {
        reserve();
        List<NutMap> slots = call(applicant, "site/info/getReserve", "siteId", siteId, "day", "2026-12-20").getList("data", NutMap.class);
        // A pending application takes no slot, so both slots of the first day are still free.
        assertEquals(List.of(false, false), slots.stream().map(slot -> slot.getBoolean("hasReserve")).toList());
        approve();
        slots = call(applicant, "site/info/getReserve", "siteId", siteId, "day", "2026-12-20").getList("data", NutMap.class);
        // Once approved, the first slot of that day is taken and the second remains free.
        assertEquals(List.of(true, false), slots.stream().map(slot -> slot.getBoolean("hasReserve")).toList());
    }

    @Test
    public void reserveAwaitsTheFirstAuditorsAndTellsThem() throws Exception {
        reserve();
        // A new application starts in the first state, and its two rows share one sqid.
        assertEquals(Set.of(states[0]), applicantStates());
        assertEquals(1, dao.query("activity_site_reserve", Cnd.where("reserve_person_id", "=", applicant).groupBy("sqid")).size());
        // The first auditor is messaged with both days, joined by a comma, and the site name.
        assertTrue(messaged(first, "预约2026-12-20,2026-12-21日使用" + siteName));
    }

    @Test
    public void withdrawPendingApplication() throws Exception {
        String id = reserve();
        // Someone other than the applicant gets code 1, and the rows stay unchanged.
        assertEquals(1, call(first, "site/info/rollback", "id", id).getInt("code"));
        assertEquals(Set.of(states[0]), applicantStates());
        // The applicant's withdrawal removes every row of the application, not only the row
        // passed.
        assertEquals(0, call(applicant, "site/info/rollback", "id", id).getInt("code"));
        assertEquals(Set.of(), applicantStates());
    }

    @Test
    public void withdrawRefusedOnceAudited() throws Exception {
        String id = reserve();
        audit(first, id, true);
        // After the first pass the application sits in the second state, and the applicant can no
        // longer withdraw it.
        assertEquals(1, call(applicant, "site/info/rollback", "id", id).getInt("code"));
        assertEquals(Set.of(states[1]), applicantStates());
    }

    @Test
    public void reasonForWithdrawing() throws Exception {
        String id = reserve();
        call(applicant, "site/info/backOption", "id", id, "option", "改期");
        // The applicant's reason is stored on every row of the application; another person gets
        // code 1 and the stored reason is kept.
        assertEquals(1, call(first, "site/info/backOption", "id", id, "option", "代填").getInt("code"));
        assertEquals(Set.of("改期"), dao.query("activity_site_reserve", Cnd.where("reserve_person_id", "=", applicant)).stream()
                .map(row -> row.getString("back_option")).collect(Collectors.toSet()));
    }

    @Test
    public void myBookedSlots() throws Exception {
        reserve();
        // A row for another site on another day, which must not appear among this site's booked
        // slots.
        row("activity_site_reserve", "site_id", R.UU32(), "reserve_person_id", applicant, "reserve_day", "2026-12-25");
        List<NutMap> slots = call(applicant, "site/info/getMyReservation", "site_id", siteId).getList("data", NutMap.class);
        // Sorted because the order of the returned slots is not fixed.
        assertEquals(List.of("2026-12-20", "2026-12-21"), slots.stream().map(slot -> slot.getString("reserve_day")).sorted().toList());
    }

    @Test
    public void sitesICanAuditWithPendingCounts() throws Exception {
        reserve();
        List<NutMap> sites = page(call(first, "site/audit/pageData", "searchKeyword", siteName));
        assertEquals(List.of(siteId), ids(sites));
        // The first auditor sees this site with one pending application, counted once even though
        // it has two rows.
        assertEquals(1, sites.get(0).getInt("no_audit"));
        // The second auditor also sees the site, but none is pending for them while it waits in
        // the first state.
        assertEquals(0, page(call(second, "site/audit/pageData", "searchKeyword", siteName)).get(0).getInt("no_audit"));
    }

    @Test
    public void applicationsAwaitingMeThenAuditedByMe() throws Exception {
        String id = reserve();
        List<NutMap> awaiting = call(first, "site/audit/getLeaveUser", "siteId", siteId, "auditType", "canAudit").getList("data", NutMap.class);
        // One application spans the two reserved days.
        assertEquals(2, awaiting.get(0).getInt("days"));
        audit(first, id, true);
        // After the pass the application leaves the first auditor's canAudit list and appears
        // under other, marked as audited.
        assertEquals(0, call(first, "site/audit/getLeaveUser", "siteId", siteId, "auditType", "canAudit").getList("data", NutMap.class).size());
        List<NutMap> audited = call(first, "site/audit/getLeaveUser", "siteId", siteId, "auditType", "other").getList("data", NutMap.class);
        assertTrue(audited.get(0).getBoolean("auditState"));
    }

    @Test
    public void passMovesToTheNextAuditorsAndTellsThem() throws Exception {
        String id = reserve();
        // Passing from the first state moves every row to the second, and the second auditor is
        // told.
        assertEquals(0, audit(first, id, true).getInt("code"));
        assertEquals(Set.of(states[1]), applicantStates());
        assertTrue(messaged(second, siteName));
    }

    @Test
    public void lastPassApprovesAndTellsTheApplicantOfTypeOne() throws Exception {
        // Replaces the site made in @Before with one of type 1, the type whose approval is
        // reported to the applicant.
        site(1);
        String id = reserve();
        audit(first, id, true);
        // The second pass moves from the second awaiting state to SUCCESS.
        audit(second, id, true);
        assertEquals(Set.of(states[2]), applicantStates());
        assertTrue(messaged(applicant, "您提交的" + siteName + "使用申请已通过审批"));
    }

    @Test
    public void rejectEndsInTheRejectedState() throws Exception {
        String id = reserve();
        audit(first, id, true);
        // A reject from the second state jumps to the REJECT state and skips SUCCESS, even though
        // REJECT has the highest stateId.
        audit(second, id, false);
        assertEquals(Set.of(states[3]), applicantStates());
    }
}
