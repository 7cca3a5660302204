/*
 * Tests the union activity endpoints through call, with an admin (made with H04) and a plain
 * person of one unit, both in the scope of a random group. activity() adds a recruiting activity
 * row of that group, with either a total or a per-union quota. register() writes registrations
 * straight to activity_tissue_person, and registered() reads them back, so each test can set up a
 * state, call an endpoint and then check the table. The tests use signUpMethod 1 with self sign-up
 * and 2 with admin registration, and they check listing, quotas, scope and role refusals,
 * cancelling, and sign-in.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

public class UnionActivityTest extends ServiceTest {

    private String unit;
    private String admin;
    private String person;
    private String group;

    @Before
    public void people() {
        unit = unit();
        admin = user(unit, "H04");
        person = user(unit, "");
        // A random group id keeps each test's activities and scope rows apart from those of other
        // tests.
        group = R.UU32();
        row("activity_user_scope", "groupId", group, "userId", admin);
        row("activity_user_scope", "groupId", group, "userId", person);
    }

    /**
     * An activity of the group, recruiting now; userNumberLimit 1 limits the total, 2 each union.
     */
    private String activity(int signUpMethod, Integer userNumberLimit, Object limit) {
        // The quota goes to unionUserNumberLimit only when userNumberLimit is 2, and to
        // totalUserNumberLimit otherwise, even when both are null. For example, activity(1, 1, 1)
        // stores a total of 1, and activity(2, 2, unionLimit(3)) stores the per-union JSON.
        return row("activity_tissue", "name", "活动", "groupId", group, "signUpMethod", signUpMethod, "projectTypeCode", "50001", "type", "1",
                "applyStartTime", "2026-01-01", "applyEndTime", "2099-12-31", "startTime", "2026-06-01", "endTime", "2026-06-02",
                "userNumberLimit", userNumberLimit, userNumberLimit != null && userNumberLimit == 2 ? "unionUserNumberLimit" : "totalUserNumberLimit", limit);
    }

    private String unionLimit(int limitNum) {
        // The entry for another id with 9 comes first, so a service that took the first entry
        // instead of the caller's unit would see 9. For example, unionLimit(1) gives 9 for "other"
        // and 1 for unit.
        return "[{\"id\": \"other\", \"limitNum\": 9}, {\"id\": \"" + unit + "\", \"limitNum\": " + limitNum + "}]";
    }

    private void register(String activity, String userId) {
        // Writes the row without calling any endpoint, so the service's own checks are not run for
        // these registrations.
        row("activity_tissue_person", "tissueId", activity, "userId", userId);
    }

    private Set<String> registered(String activity) {
        return dao.query("activity_tissue_person", Cnd.where("tissueId", "=", activity)).stream()
                .map(row -> row.getString("userId")).collect(Collectors.toSet());
    }

    private Object data(String login, String path, String activity) throws Exception {
        // Returns the raw data field for an endpoint that takes only activityId, for checks on
        // booleans and counts.
        return call(login, path, "activityId", activity).get("data");
    }

    @Test
    public void myActivities() throws Exception {
        String activity = activity(1, null, null);
        // A second activity of the same group, with no registration, must not show in the person's
        // list.
        activity(1, null, null);
        register(activity, person);
        assertEquals(List.of(activity), ids(page(call(person, "myActivity/pageData"))));
    }

    @Test
    public void myEventInSchoolActivity() throws Exception {
        String event = row("activity_event", "projectType", "个人奖", "allName", "跳远");
        // The school activity id has no activity_school row; only the apply row links the person
        // to the event.
        String school = R.UU32();
        row("activity_school_apply", "activityId", school, "eventId", event, "userId", person);
        NutMap project = call(person, "myActivity/getSchoolActivityProjectInfoByMine", "activityId", school).getAs("data", NutMap.class);
        assertEquals("跳远", project.getString("allName"));
    }

    @Test
    public void recruitingActivitiesBesideSchoolOnesOpenToPersons() throws Exception {
        String single = activity(1, null, null);
        String union = activity(2, null, null);
        String school = row("activity_school", "name", "校运会", "activityGroupId", group, "applyWay", "[1, 2]", "activityLevel", "1", "image", "[]",
                "applyStartTime", "2026-01-01", "applyEndTime", "2099-12-31", "startTime", "2026-06-01", "endTime", "2026-06-02");
        row("activity_school", "name", "接力赛", "activityGroupId", group, "applyWay", "[2]", "activityLevel", "1", "image", "[]",
                "applyStartTime", "2026-01-01", "applyEndTime", "2099-12-31", "startTime", "2026-06-01", "endTime", "2026-06-02");
        Object[] query = {"year", 2026, "activityStatus", 2, "activityLevel", "1"};
        // The person sees the signUpMethod 1 activity and the school activity whose applyWay
        // includes 1. The union-registered activity and the applyWay [2] school activity are left
        // out.
        assertEquals(Set.of(single, school), Set.copyOf(ids(page(call(person, "unionActivity/pageData", query)))));
        // The admin sees the union-registered activity as well, but still not the school activity
        // limited to applyWay [2].
        assertEquals(Set.of(single, union, school), Set.copyOf(ids(page(call(admin, "unionActivity/pageData", query)))));
        // Leaving out year gives the same result as the query for 2026.
        assertEquals(Set.of(single, school), Set.copyOf(ids(page(call(person, "unionActivity/pageData", "activityStatus", 2, "activityLevel", "1")))));
    }

    @Test
    public void detailWithMyUnionsQuota() throws Exception {
        String activity = activity(2, 2, unionLimit(3));
        NutMap detail = call(admin, "unionActivity/findOne", "id", activity).getAs("data", NutMap.class);
        // limitUnion is the entry whose id is the admin's unit, 3, not the first entry's 9.
        assertEquals(3, detail.getAs("limitUnion", NutMap.class).getInt("limitNum"));
    }

    @Test
    public void myUnionsRegisteredPersons() throws Exception {
        String activity = activity(2, null, null);
        register(activity, person);
        register(activity, user(unit(), ""));
        // The second registrant belongs to a new unit, so only person, from the admin's own unit,
        // is listed.
        assertEquals(List.of(person), ids(call(admin, "unionActivity/selectRegisterList", "activityId", activity).getList("data", NutMap.class)));
    }

    @Test
    public void searchMyUnionsUnregisteredPersonsOfTheGroup() throws Exception {
        String activity = activity(2, null, null);
        String registeredOne = user(unit, "");
        row("activity_user_scope", "groupId", group, "userId", registeredOne);
        register(activity, registeredOne);
        row("activity_user_scope", "groupId", group, "userId", user(unit(), ""));
        user(unit, "");
        // Excluded here: registeredOne, because it is registered; the user in the group from
        // another unit; and the last user of this unit, who has no scope row. The search key is
        // padded with spaces.
        List<NutMap> found = page(call(admin, "unionActivity/searchNoRegisterUser", "searchKey", " name ", "activityId", activity));
        assertEquals(Set.of(admin, person), Set.copyOf(ids(found)));
    }

    @Test
    public void onlyUnionAdminsSearchAndRegisterOthersOfTheirUnion() throws Exception {
        String activity = activity(2, null, null);
        // person has no H04 role, so both the search and the registration are refused with code 1.
        assertEquals(1, call(person, "unionActivity/searchNoRegisterUser", "searchKey", "name", "activityId", activity).getInt("code"));
        assertEquals(1, call(person, "unionActivity/doSaveUnionRegister", "activityId", activity, "personIds", person).getInt("code"));
        // Even the admin is refused for a user of another unit.
        assertEquals(1, call(admin, "unionActivity/doSaveUnionRegister", "activityId", activity, "personIds", user(unit(), "")).getInt("code"));
        assertEquals(Set.of(), registered(activity));
    }

    @Test
    public void unionAdminRegistersPersons() throws Exception {
        // A total quota of 2, with person already registered, so adding person again and admin
        // must still fit.
        String activity = activity(2, 1, 2);
        register(activity, person);
        assertEquals(0, call(admin, "unionActivity/doSaveUnionRegister", "activityId", activity, "personIds", person, "personIds", admin).getInt("code"));
        assertEquals(Set.of(person, admin), registered(activity));
        Record row = dao.fetch("activity_tissue_person", Cnd.where("tissueId", "=", activity).and("userId", "=", person));
        // The registration stores the unit name, 单位 plus the unit id, in unitName.
        assertEquals("单位" + unit, row.getString("unitName"));
    }

    @Test
    public void unionRegistrationWithinQuotas() throws Exception {
        String total = activity(2, 1, 2);
        // One of the total of 2 seats is taken by an outsider, leaving 1 for a request of 2, hence
        // the message naming 1.
        register(total, user(unit(), ""));
        assertEquals("当前最多只能报名1人!", call(admin, "unionActivity/doSaveUnionRegister", "activityId", total, "personIds", person, "personIds", admin).getString("msg"));
        String union = activity(2, 2, unionLimit(1));
        // The unit's own quota is 1, so two people are refused, even though the other entry allows
        // 9.
        assertEquals("部门工会报名限额1人!", call(admin, "unionActivity/doSaveUnionRegister", "activityId", union, "personIds", person, "personIds", admin).getString("msg"));
        assertEquals(Set.of(), registered(union));
    }

    @Test
    public void registerMyself() throws Exception {
        String activity = activity(1, null, null);
        assertEquals(0, call(person, "unionActivity/doSingleRegister", "activityId", activity).getInt("code"));
        // A second self-registration gets code 1, and the count check below shows that no second
        // row is written.
        assertEquals(1, call(person, "unionActivity/doSingleRegister", "activityId", activity).getInt("code"));
        assertEquals(1, dao.count("activity_tissue_person", Cnd.where("tissueId", "=", activity)));
        Record row = dao.fetch("activity_tissue_person", Cnd.where("tissueId", "=", activity));
        assertEquals(person, row.getString("userId"));
        // unionName is filled with 工会 on self-registration.
        assertEquals("工会", row.getString("unionName"));
    }

    @Test
    public void singleRegistrationRefusals() throws Exception {
        String full = activity(1, 1, 1);
        // The only seat of the total of 1 goes to a user of another unit, so person finds the
        // activity full.
        register(full, user(unit(), ""));
        assertEquals("报名名额已满！", call(person, "unionActivity/doSingleRegister", "activityId", full).getString("msg"));
        String unionFull = activity(1, 2, unionLimit(1));
        // admin, of the same unit, takes the unit's single seat, so the union-full message
        // follows.
        register(unionFull, admin);
        assertEquals("该部门工会报名名额已满！", call(person, "unionActivity/doSingleRegister", "activityId", unionFull).getString("msg"));
        String open = activity(1, null, null);
        // A new user of the unit has no scope row in the group, so the request is refused as out
        // of range.
        assertEquals("您不在本次活动参加人员范围内！", call(user(unit, ""), "unionActivity/doSingleRegister", "activityId", open).getString("msg"));
        // A user made with a null unit is refused with code 1.
        assertEquals(1, call(user(null, ""), "unionActivity/doSingleRegister", "activityId", open).getInt("code"));
        assertEquals(Set.of(admin), registered(unionFull));
        assertEquals(Set.of(), registered(open));
    }

    @Test
    public void cancelMyRegistration() throws Exception {
        String activity = activity(1, null, null);
        register(activity, person);
        register(activity, admin);
        // Cancelling removes only the caller's row; admin's registration stays.
        data(person, "unionActivity/doSingleCancelRegister", activity);
        assertEquals(Set.of(admin), registered(activity));
    }

    @Test
    public void amIRegistered() throws Exception {
        String activity = activity(1, null, null);
        assertEquals(false, data(person, "unionActivity/isRegisterForMe", activity));
        register(activity, person);
        assertEquals(true, data(person, "unionActivity/isRegisterForMe", activity));
    }

    @Test
    public void signInAtAnActivity() throws Exception {
        String activity = activity(1, null, null);
        assertEquals(false, data(person, "unionActivity/isSign", activity));
        register(activity, person);
        // Registration alone does not count as signed in; only singleSignUp sets it.
        assertEquals(false, data(person, "unionActivity/isSign", activity));
        assertEquals(0, call(person, "unionActivity/singleSignUp", "activityId", activity).getInt("code"));
        assertEquals(true, data(person, "unionActivity/isSign", activity));
        // Sign-in records a signTime on the registration row.
        assertNotNull(dao.fetch("activity_tissue_person", Cnd.where("tissueId", "=", activity)).getString("signTime"));
    }

    @Test
    public void registeredCountByQuotaMode() throws Exception {
        String total = activity(1, 1, 9);
        String union = activity(1, 2, unionLimit(9));
        // stranger belongs to another unit, so per-union counting leaves that registration out.
        String stranger = user(unit(), "");
        for (String activity : List.of(total, union)) {
            register(activity, person);
            register(activity, stranger);
        }
        // With a total quota, every registrant is counted: 2.
        assertEquals(2, data(person, "unionActivity/getHasRegUserNum", total));
        // With per-union quotas, only registrants of the caller's unit are counted: 1.
        assertEquals(1, data(person, "unionActivity/getHasRegUserNum", union));
    }
}
