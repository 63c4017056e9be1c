/*
 * Checks that GroupMenu.build reads an agent with no menus as an empty menu list, and that
 * executing a MacroAction of an unhandled kind throws nothing.
 */
package com.elvefen.faces.android.entity.nim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvefen.faces.android.entity.nim.menu.MacroAction;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An agent's group menu as the server sends it (GetGroupMenuInfo). */
@RunWith(RobolectricTestRunner.class)
public class GroupMenuParseTest {

    @Test
    public void anAgentWithoutMenusIsReadWithNoMenus() throws Exception {
        // The JSON holds only agid, so no menu field is required for the build to succeed.
        GroupMenu menu = GroupMenu.build(new JSONObject("{\"agid\":\"ag-weather\"}"));
        assertEquals("ag-weather", menu.getAgid());
        assertTrue(menu.getRobotMenus().isEmpty());
    }

    @Test
    public void aMacroOfAKindThisVersionDoesNotKnowDoesNothingWhenTapped() {
        // There is no assertion here: the test passes as long as execute throws nothing for the
        // kind "Share".
        MacroAction action = new MacroAction("Macro", "Share", "{\"type\":\"Share\",\"value\":\"x\"}", null);
        action.execute(RuntimeEnvironment.getApplication(), "friend", "group");
    }
}
