/*
 * Checks the dialogs the game opens for engine messages and for the back key: a plain popup under
 * the game's title, a choice that sends its action only on OK, and the quit confirmation. Dialogs
 * are read through Robolectric shadows and answered with device.click on the button text.
 */
package com.torbero.hogmysterysociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DialogsAndKeysTest extends GameTestBase {
    /**
     * Shadow of the most recently shown dialog, cast to AlertDialog.
     */
    private static ShadowAlertDialog shownDialog() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
    }

    @Test
    public void showPopupShowsTheMessageUnderTheGameTitle() {
        device.launch();
        device.send("showPopup", "{\"message\":\"Hello\"}");
        assertEquals("Mystery Society!", shownDialog().getTitle().toString());
        assertEquals("Hello", shownDialog().getMessage().toString());
        device.click("OK");
    }

    @Test
    public void popupChoiceOkSendsTheActionAndNoSendsNothing() {
        device.launch();
        String choice = "{\"title\":\"Sure?\",\"message\":\"Go on\",\"action\":\"doIt\"}";
        device.send("showPopupChoice", choice);
        assertEquals("Sure?", shownDialog().getTitle().toString());
        // NO closes the choice without sending anything. Shown again and answered OK, the choice
        // sends its action name, here doIt, to the engine exactly once.
        device.click("NO");
        assertTrue(sent("doIt").isEmpty());

        device.send("showPopupChoice", choice);
        device.click("OK");
        assertEquals(1, sent("doIt").size());
    }

    @Test
    public void closeAppAsksAndNoKeepsTheGameRunning() {
        MainActivity game = device.launch();
        device.send("closeApp", "{}");
        assertEquals("Quit Game", shownDialog().getTitle().toString());
        device.click("No");
        assertFalse(game.isFinishing());
        assertFalse(logged("StandIn", "Cocos2dxHelper.end"));
    }

    @Test
    public void backKeyReachesTheEngineOnceAndLeavesTheGameRunning() {
        MainActivity game = device.launch();
        // The back key reaches the engine as one pressedBack message, and the activity itself does
        // not finish.
        device.back();
        assertEquals(1, sent("pressedBack").size());
        assertFalse(game.isFinishing());
    }
}
