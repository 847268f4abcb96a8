/*
 * Plain JUnit tests, without Robolectric, of the payload models: PartnerClient and User are built
 * from small JSON strings through Gson, then setting lookup, role checks and navigation filtering
 * are exercised. The helpers setting, module and client write that JSON, so each test states only
 * the fields it needs.
 */
package com.cyretra.essenzaapp;

import com.cyretra.essenzaapp.data.models.core.PartnerClient;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The payload rules behind the screens: settings precedence, roles and what a user may see. */
public class ModelRulesTest {
    private static final Gson GSON = new Gson();

    /**
     * In these tests 0 for both IDs is the global level, a nonzero ModuleId ties a setting to a
     * module, and a nonzero PartnerClientModuleId to one partner-client module.
     */
    private static String setting(String key, String value, int moduleId, int pcmId) {
        return String.format("{\"Key\":\"%s\",\"Value\":\"%s\",\"ModuleId\":%d,\"PartnerClientModuleId\":%d}", key, value, moduleId, pcmId);
    }

    private static String module(int id, String name, String systemType, String roles) {
        // roles is inserted as raw JSON, so callers pass an object with Grant, Deny or View
        // arrays, or the literal null.
        return String.format("{\"ID\":%d,\"Name\":\"%s\",\"SystemType\":\"%s\",\"Roles\":%s}", id, name, systemType, roles);
    }

    private static PartnerClient client(List<String> settings, String... modules) {
        // Settings and modules are joined into one JSON object for Gson, so every other
        // PartnerClient field stays at its default.
        return GSON.fromJson("{\"Settings\":[" + String.join(",", settings) + "],\"Modules\":[" + String.join(",", modules) + "]}", PartnerClient.class);
    }

    private static User user(String roles) {
        User user = new User();
        user.setRoles(roles);
        return user;
    }

    @Test
    public void settingsForAModuleTakeTheMostSpecificValueInEitherOrderAndSkipOtherModules() {
        List<String> settings = new ArrayList<>(List.of(setting("Title", "global", 0, 0), setting("Title", "module", 7, 0),
                setting("Title", "pcm", 0, 101), setting("Color", "global", 0, 0), setting("Color", "module", 7, 0),
                setting("Other", "module 8", 8, 0), setting("Mine", "pcm 102", 0, 102)));
        // For module 7 in partner-client module 101, Title has global, module and pcm values and
        // pcm wins; Color has no pcm value so module wins; Other and Mine belong to module 8 and
        // pcm 102 and must be absent.
        assertEquals(Map.of("Title", "pcm", "Color", "module"), client(settings).getSettingsForPartnerClientModule(101, 7));
        // Reversing the list shows the winner does not depend on the settings' order.
        Collections.reverse(settings);
        assertEquals(Map.of("Title", "pcm", "Color", "module"), client(settings).getSettingsForPartnerClientModule(101, 7));

        // The first setting of the key, in any case.
        assertEquals("pcm 102", client(settings).getSettingValue("MINE"));
        assertNull(client(settings).getSettingValue("missing"));
    }

    @Test
    public void systemTypeLookupSkipsModulesTheUserMayNotSee() {
        PartnerClient client = client(List.of(), module(1, "Staff home", "homepage", "{\"Grant\":[\"Staff\"]}"),
                module(2, "Home", "HomePage", "{\"Grant\":[\"Everyone\"]}"));
        // Type matching ignores case, and the first module whose roles admit the user is returned:
        // Everyone skips Staff-only module 1 and gets module 2.
        assertEquals(2, client.getPartnerClientModuleBySystemType("homepage", user("Everyone")).getID());
        // A Guest is admitted by neither module, which gives null.
        assertNull(client.getPartnerClientModuleBySystemType("homepage", user("Guest")));
        // Without a user the roles are not checked.
        assertEquals(1, client.getPartnerClientModuleBySystemType("homepage", null).getID());

        // The home page follows a change of the user's roles.
        User user = user("Everyone");
        assertEquals(2, client.getHomePagePartnerClientModule(user).getID());
        user.setRoles("Staff");
        // With the role Staff, module 1 is now the first the user may see.
        assertEquals(1, client.getHomePagePartnerClientModule(user).getID());
    }

    @Test
    public void isInRolesLetsADenyWinAndAViewGrant() {
        User user = user("Everyone,Member");
        String[] member = {"member"};
        String[] staff = {"Staff"};
        // The arguments are grant, deny and view roles in that order, as these assertions show;
        // matching ignores case, since "member" matches the role Member.
        assertTrue(user.isInRoles(member, null, null));
        // An empty deny array denies nothing; the call fails only because Staff is not among the
        // user's roles.
        assertFalse(user.isInRoles(staff, new String[0], null));
        assertFalse(user.isInRoles(new String[]{"Everyone"}, member, null));
        // A matching view role admits the user without a grant, a matching deny still wins over
        // it, and a null grant array fails even when the view role matches.
        assertTrue(user.isInRoles(staff, null, member));
        assertFalse(user.isInRoles(staff, member, member));
        assertFalse(user.isInRoles(null, null, member));
    }

    @Test
    public void roleChangesKeepTheRolesStringAndListInSync() {
        User user = user("Everyone,Member");
        user.addRole("Staff");
        // Adding Staff twice leaves one entry, and removing Member keeps the others in order.
        user.addRole("Staff");
        user.removeRole("Member");
        assertEquals(List.of("Everyone", "Staff"), user.getRoleList());
        // The saved user carries the same roles in both forms.
        JsonObject saved = GSON.toJsonTree(user).getAsJsonObject();
        // Gson serialises the field named roles as the comma-joined string, and reading it back
        // rebuilds the same list.
        assertEquals("Everyone,Staff", saved.get("roles").getAsString());
        assertEquals(List.of("Everyone", "Staff"), GSON.fromJson(saved, User.class).getRoleList());
        assertTrue(user.isInRoles(new String[]{"Staff"}, null, null));
        // The roles string read back keeps every role matching.
        assertTrue(user(user.getRolesString()).isInRoles(new String[]{"Staff"}, null, null));

        user.setRoles("Guest");
        // setRoles and setRoleList each bring the other form up to date.
        assertEquals(List.of("Guest"), user.getRoleList());
        user.setRoleList(List.of("A", "B"));
        assertEquals("A,B", user.getRolesString());
        User fresh = new User();
        // A new user has no roles, so the first added role gives a string with no leading comma.
        fresh.addRole("Guest");
        assertEquals("Guest", fresh.getRolesString());
    }

    @Test
    public void moduleNavigationLeavesOutSystemModulesAndModulesTheUserMayNotSee() {
        PartnerClient client = client(List.of(),
                module(101, "News", "", "{\"Grant\":[\"Everyone\"]}"),
                module(102, "Notifications", "notificationhistory", "{\"Grant\":[\"Everyone\"]}"),
                module(103, "Members", "", "{\"Grant\":[\"Member\"]}"),
                module(104, "Staff Directory", "", "{\"Grant\":[\"Staff\"],\"View\":[\"Member\"]}"),
                module(105, "Events", "", "{\"Grant\":[\"Everyone\"],\"Deny\":[\"Member\"]}"),
                module(106, "Staff Only", "", "{\"Grant\":[\"Staff\"]}"),
                module(107, "No Roles", "", "null"));
        // For a user with Everyone and Member, Events is dropped by its deny, Staff Only lacks a
        // grant, No Roles with null roles is left out, and Staff Directory is kept through its
        // View role.
        User member = user("Everyone,Member");
        // With both flags true a Home item comes first and the notificationhistory module is left
        // out; with both false there is no Home item and Notifications is listed.
        assertEquals(List.of("Home", "News", "Members", "Staff Directory"),
                titles(NavigationItem.getModuleNavigationFromModuleList(client.getModules(), member, true, true)));
        assertEquals(List.of("News", "Notifications", "Members", "Staff Directory"),
                titles(NavigationItem.getModuleNavigationFromModuleList(client.getModules(), member, false, false)));
    }

    private static List<String> titles(List<NavigationItem> items) {
        List<String> titles = new ArrayList<>();
        for (NavigationItem item : items) titles.add(item.getTitle());
        return titles;
    }
}
