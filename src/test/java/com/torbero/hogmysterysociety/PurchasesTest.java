/*
 * Exercises the in-app purchase flow from a game message, through the store's purchase screen, to
 * the messages sent back and the preferences saved. buy sends the command and then finishes the
 * purchase screen, so each call covers one full round trip. The default store leaves purchases
 * unpaid. Installing PaidStore makes the screen return the item as bought, and owns then shows
 * whether the activity consumed the token.
 */
package com.torbero.hogmysterysociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import com.android.vending.billing.StoreBillingService;
import java.util.Map;
import org.junit.Test;

public class PurchasesTest extends GameTestBase {
    /**
     * The command alone only opens the purchase screen; the result and any credit arrive after
     * finishPurchaseScreen, which secondPurchaseWhileOneIsInProgressStartsNothing relies on.
     */
    private void buy(String method, String json) {
        device.send(method, json);
        device.finishPurchaseScreen();
    }

    @Test
    public void unpaidPurchaseEndsInCurrencyNotPurchased() {
        device.launch();
        buy("purchaseCoins", "{\"amount\":\"15000\",\"bonus\":\"10\"}");
        // An unpaid result sends exactly one currencyNotPurchased and leaves CURRENCY at its
        // default.
        assertEquals(1, sent("currencyNotPurchased").size());
        assertTrue(sent("currencyPurchased").isEmpty());
        assertEquals("0", prefs().getString("CURRENCY", "0"));
    }

    @Test
    public void paidCoinsAddAmountAndBonusAndAreConsumed() {
        PaidStore store = device.installStore(PaidStore.class);
        device.launch();
        // The balance is set after launch, so the purchase adds to 100.
        prefs().edit().putString("CURRENCY", "100").commit();
        buy("purchaseCoins", "{\"amount\":\"15000\",\"bonus\":\"10\"}");
        Map<String, String> purchased = last("currencyPurchased");
        // 16600 is 100 + 15000 + a 10 percent bonus of 1500, while origAmount keeps the bought
        // amount without the bonus.
        assertEquals("16600", purchased.get("newAmount"));
        assertEquals("15000", purchased.get("origAmount"));
        assertEquals("0", purchased.get("type"));
        assertEquals("16600", prefs().getString("CURRENCY", null));
        // A paid coin purchase also sets NO_MORE_ADS to 1.
        assertEquals("1", prefs().getString("NO_MORE_ADS", null));
        // token-1 is the first token PaidStore hands out, and once consumed it is no longer owned.
        assertFalse(store.owns("token-1"));
        assertEquals(1, count("Store.consumePurchase token-1"));
    }

    @Test
    public void paidGemsAreStoredAsType1() {
        device.installStore(PaidStore.class);
        device.launch();
        buy("purchaseGems", "{\"amount\":\"44\",\"bonus\":\"50\"}");
        // 44 plus a 50 percent bonus of 22 gives 66, stored under GEMS with type 1 where coins use
        // type 0.
        assertEquals("66", last("currencyPurchased").get("newAmount"));
        assertEquals("1", last("currencyPurchased").get("type"));
        assertEquals("66", prefs().getString("GEMS", null));
    }

    @Test
    public void paidSalePackIsReportedWithItsPriceAndConsumed() {
        PaidStore store = device.installStore(PaidStore.class);
        device.launch();
        buy("buySalePack", "{\"packName\":\"packenergy\"}");
        assertEquals("packenergy", last("packPurchased").get("packType"));
        // The pack is reported to FGLConnector with its store item id and the price 9.99.
        assertTrue(logs("StandIn").contains("FGLConnector.reportPurchase rollhog2packenergy, 9.99"));
        assertFalse(store.owns("token-1"));
    }

    @Test
    public void unpaidSalePackSendsNothing() {
        device.launch();
        buy("buySalePack", "{\"packName\":\"packenergy\"}");
        assertTrue(sent("packPurchased").isEmpty());
    }

    @Test
    public void ownedPurchasesAreConsumedAtStart() {
        PaidStore store = device.installStore(PaidStore.class);
        // An item owned before launch is consumed during start-up without any command.
        String token = store.own("hog2gems93");
        device.launch();
        assertFalse(store.owns(token));
    }

    @Test
    public void alreadyOwnedItemIsConsumedWithoutCredit() {
        PaidStore store = device.installStore(PaidStore.class);
        device.launch();
        // The item is owned after launch, so the buy meets PaidStore's response 7. The activity
        // then consumes it and sends neither message.
        String token = store.own("hog2coins15000");
        buy("purchaseCoins", "{\"amount\":\"15000\",\"bonus\":\"0\"}");
        assertTrue(sent("currencyPurchased").isEmpty());
        assertTrue(sent("currencyNotPurchased").isEmpty());
        assertFalse(store.owns(token));
    }

    @Test
    public void secondPurchaseWhileOneIsInProgressStartsNothing() {
        device.installStore(PaidStore.class);
        device.launch();
        // The second command arrives while the first purchase screen is open and starts nothing,
        // so only the first, type 0, completes.
        device.send("purchaseCoins", "{\"amount\":\"15000\",\"bonus\":\"0\"}");
        device.send("purchaseGems", "{\"amount\":\"44\",\"bonus\":\"0\"}");
        assertEquals(1, count("Store.getBuyIntent"));
        device.finishPurchaseScreen();
        assertEquals(1, sent("currencyPurchased").size());
        assertEquals("0", last("currencyPurchased").get("type"));
    }

    @Test
    public void withoutAStorePurchasesDoNothingAndTheGameRuns() {
        // With the billing service removed, purchases make no Store calls and send no failure
        // message, and the activity keeps running.
        shadowOf(device.app.getPackageManager()).removeService(
                new ComponentName("com.android.vending", StoreBillingService.class.getName()));
        MainActivity game = device.launch();
        buy("purchaseCoins", "{\"amount\":\"15000\",\"bonus\":\"0\"}");
        buy("buySalePack", "{\"packName\":\"packenergy\"}");
        assertEquals(0, count("Store."));
        assertTrue(sent("currencyNotPurchased").isEmpty());
        assertFalse(game.isFinishing());
    }

    @Test
    public void destroyReleasesTheStoreService() {
        device.launch();
        device.game.pause().stop().destroy();
        // Destroying the activity unbinds the single store connection made at launch.
        assertEquals(1, shadowOf(device.app).getUnboundServiceConnections().size());
    }
}
