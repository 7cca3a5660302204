/*
 * Tests the Sports/list endpoints through call, acting as a person of a new unit. The flows
 * covered are applying a team for a relay event, listing a team's applicants by applyType, and
 * counting the person's scope rows in a group. Each test starts from its own unit, person and
 * event row, all made in person(), and every apply goes to the fixed activity id "sc".
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.lang.util.NutMap;

public class SportsTest extends ServiceTest {

    private String unit;
    private String person;
    private String eventId;

    @Before
    public void person() {
        unit = unit();
        person = user(unit, "");
        // applyForEvent expects the service to copy the event's projectType into the apply row's
        // awardsMode.
        eventId = row("activity_event", "projectType", "集体奖", "allName", "4x100米接力");
    }

    private void apply(String who, String teamId) throws Exception {
        // Code 0 is taken as success; any other code fails the calling test at once.
        assertEquals(0, call(who, "Sports/list/doActivity", "activityId", "sc", "eventId", eventId, "teamId", teamId, "teamName", "一队").getInt("code"));
    }

    @Test
    public void applyForEvent() throws Exception {
        apply(person, "t1");
        Record apply = dao.fetch("activity_school_apply", Cnd.where("userId", "=", person).and("eventId", "=", eventId));
        assertEquals("集体奖", apply.getString("awardsMode"));
        assertEquals(unit, apply.getString("activityUnionId"));
        // The expected unitname is 单位 followed by the unit id, not the id alone.
        assertEquals("单位" + unit, apply.getString("unitname"));
        // identity is stored as a JSON array text, so the comparison is against the raw string,
        // quotes included.
        assertEquals("[\"1\"]", apply.getString("identity"));
    }

    @Test
    public void teamApplicantsOfOwnUnionUnlessApplyType3() throws Exception {
        // other belongs to a second, new unit, so the two applicants of team t2 come from
        // different unions.
        String other = user(unit(), "");
        apply(person, "t2");
        apply(other, "t2");
        // With applyType 1 only applicants of the caller's own unit come back; with 3, every
        // applicant of the team does.
        assertEquals(Set.of(person), teamUsers(1));
        assertEquals(Set.of(person, other), teamUsers(3));
    }

    private Set<String> teamUsers(int applyType) throws Exception {
        List<NutMap> data = call(person, "Sports/list/getTeamUserData", "teamId", "t2", "activityId", "sc", "eventId", eventId, "applyType", applyType).getList("data", NutMap.class);
        // Collecting into a set makes the check ignore row order and repeats.
        return data.stream().map(map -> map.getString("userId")).collect(Collectors.toSet());
    }

    @Test
    public void scopeUser() throws Exception {
        row("activity_user_scope", "groupId", unit, "userId", person);
        // One scope row links person to the group named by unit, so the count is 1; a group id
        // with no rows gives 0.
        assertEquals(1, call(person, "Sports/list/getScopeUser", "activityGroupId", unit).getInt("data"));
        assertEquals(0, call(person, "Sports/list/getScopeUser", "activityGroupId", "none").getInt("data"));
    }
}
