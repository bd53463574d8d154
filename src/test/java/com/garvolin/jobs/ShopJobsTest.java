/*
 * Covers the shop: reaching it from the home screen's bottom bar, reading coins, inventory and
 * prices, buying boosters with coins, and buying upgrades and coin packs through the in-app store.
 * Each test logs a fresh user in, confirms the age and opens ShopActivity. The helpers find an
 * item's row by its text and act on that row's price view. Store purchases are primed through
 * PurchasesManager.allowNextPurchase, and the store activity's RESULT_OK is then handed back by
 * the shadow. The server fixture shows what the backend recorded, and the Consumed subscriber
 * collects the consume event from the default EventBus.
 */
package com.garvolin.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garvolin.JobTestBase;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnPurchaseConsumedEvent;
import com.garvolin.core.model.enums.Boosters;
import com.garvolin.gui.activity.MyStoriesActivity;
import com.garvolin.gui.activity.ShopActivity;
import com.ralvono.common.iab.PurchasesManager;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.garvolin.jobs.SocialJobsTest.confirmAge;
import static com.garvolin.jobs.SocialJobsTest.itemWithText;
import static com.garvolin.jobs.SocialJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that the shop shows all its sections. */
@Config(qualifiers = "h3000dp")
public class ShopJobsTest extends JobTestBase {

    /** A new process has not loaded anybody's inventory or shop yet. */
    /** J44: the bottom bar (only once the age is confirmed)'s shop shows my coins, my boosters and what can be bought, with store prices. */
    @Test
    public void openShopAndSeeInventory() throws Exception {
        String ann = newName("ann");
        loginAs(ann, true);
        BackendManager.buyBooster(Boosters.BOOM, 1);
        MyStoriesActivity home = launch(MyStoriesActivity.class, new Intent());
        // ivItem4 is the bottom-bar item that later starts ShopActivity; before confirmAge the
        // same click must start nothing.
        click(home, R.id.ivItem4);
        assertNull("blocked before the age is confirmed (J10)", shadowOf(home).getNextStartedActivity());

        confirmAge(ann);
        click(home, R.id.ivItem4);
        Intent next = waitForNextActivity(home);
        assertEquals(ShopActivity.class.getName(), next.getComponent().getClassName());
        ShopActivity shop = launch(ShopActivity.class, next);
        // The shop fills in asynchronously; the Sale heading appearing is the sign that it has
        // loaded, and the coin and section checks only hold after that.
        waitFor("the shop", () -> texts(shop).contains("Sale"));
        assertEquals("10", coins(shop));
        assertTrue(texts(shop).containsAll(java.util.Arrays.asList("My inventory", "x1", "x0", "Boosters", "Boom",
                "Upgrades", "Unlimited stories", "1000 coins")));
        assertTrue(price(shop, "No ads").endsWith(".99 EUR"));
    }

    /** J45: two Extenders for 5 coins each; then a Shakespeare (15) is more than the 10 coins left. */
    @Test
    public void buyBoostersWithCoins() throws Exception {
        String ann = newName("ann");
        loginAs(ann, true);
        confirmAge(ann);
        ShopActivity shop = openShop();

        Dialog dialog = chooseQuantity(shop, "Extender");
        // One tap on plus raises the quantity dialog's value from 1 to 2.
        tap(dialog.findViewById(R.id.tvPlus));
        assertEquals("2", ((TextView) dialog.findViewById(R.id.tvValue)).getText().toString());
        dialog.findViewById(R.id.tvYes).performClick();
        // Two Extenders at 5 coins take the balance from 20 to 10; the coin-pack test reaching 120
        // after adding 100 shows the same starting 20.
        waitFor("the purchase", () -> "10".equals(coins(shop)));
        assertEquals(2, server.user(ann).getAsJsonObject("boosters").get("EXTENDER").getAsInt());
        assertEquals(10, server.user(ann).get("coins").getAsInt());
        assertTrue(texts(shop).contains("x2"));
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());

        // Shakespeare costs 15 and only 10 coins are left, so confirming must show the
        // missing-coins dialog and leave no SHAKESPEARE entry at the backend.
        chooseQuantity(shop, "Shakespeare").findViewById(R.id.tvYes).performClick();
        idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(shop.getString(R.string.missing_coins)));
        assertNull(server.user(ann).getAsJsonObject("boosters").get("SHAKESPEARE"));
    }

    /**
     * J46: the store answers unpaid, so nothing is bought; once a purchase goes through the app confirms the upgrade
     * and the coins at the backend and consumes the coins; a bought upgrade is not sold again.
     */
    @Test
    public void buyUpgradeAndCoinsInTheStore() throws Exception {
        String ann = newName("ann");
        loginAs(ann, true);
        confirmAge(ann);
        ShopActivity shop = openShop();
        Consumed consumed = new Consumed();
        EventBus.getDefault().register(consumed);

        // made-up store data, confirmed by the app as a store result would be, grants nothing
        assertFalse(BackendManager.confirmPurchase("{\"productId\":\"com.garvolin.upgrade.remove_ads\",\"purchaseToken\":\"t1\","
                + "\"developerPayload\":\"" + ann + ":REMOVE_ADS:1\"}", "not-a-google-signature"));
        // The signature fails verification, so confirmPurchase returns false and the upgrades list
        // stays empty.
        assertEquals(0, server.user(ann).getAsJsonArray("upgrades").size());

        // Without allowNextPurchase the store answers unpaid: the progress dialog closes, no store
        // activity starts and no upgrade is recorded.
        priceView(shop, "Unlimited stories").performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the order", () -> !progress.isShowing());
        assertNull(shadowOf(shop).getNextStartedActivity());
        assertEquals(0, server.user(ann).getAsJsonArray("upgrades").size());

        buyInStore(shop, "Unlimited stories", "com.garvolin.upgrade.remove_story_limit");
        waitFor("the upgrade", () -> server.user(ann).getAsJsonArray("upgrades").size() == 1);
        assertEquals("REMOVE_STORY_LIMIT", server.user(ann).getAsJsonArray("upgrades").get(0).getAsString());
        waitFor("the bought mark", () -> price(shop, "Unlimited stories").endsWith("Bought"));

        buyInStore(shop, "100 coins", "com.garvolin.coins.100");
        // The 100-coin pack adds to the remaining 20, giving 120 on screen and at the backend; the
        // pack is then consumed, which Consumed records.
        waitFor("the new coins", () -> "120".equals(coins(shop)));
        assertEquals(120, server.user(ann).get("coins").getAsInt());
        waitFor("the consumption", () -> consumed.sku != null);
        assertEquals("com.garvolin.coins.100", consumed.sku);

        priceView(shop, "Unlimited stories").performClick();
        // An upgrade already owned is refused with a toast instead of a new order.
        assertEquals(shop.getString(R.string.upgrade_in_inventory), waitForToast());
    }

    /**
     * Registered in buyUpgradeAndCoinsInTheStore before any purchase, so no consume event is
     * missed.
     */
    public static class Consumed {
        /**
         * volatile because the event may arrive on another thread than the one polling it in
         * waitFor; null until the first event.
         */
        volatile String sku;

        /**
         * greenrobot EventBus finds this handler by its onEvent name; only the first purchase's
         * SKU is kept, and each later event overwrites it.
         */
        public void onEvent(OnPurchaseConsumedEvent event) {
            sku = event.purchase.get(0).getSku();
        }
    }

    private static ShopActivity openShop() throws Exception {
        ShopActivity shop = launch(ShopActivity.class, new Intent());
        waitFor("the shop", () -> texts(shop).contains("Sale"));
        return shop;
    }

    private static void buyInStore(ShopActivity shop, String item, String productId) throws Exception {
        // A fresh token from newName on each call keeps two purchases from sharing one; the store
        // then answers the next order as paid with this JSON and signature.
        PurchasesManager.allowNextPurchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + newName("t") + "\"}", "sig");
        priceView(shop, item).performClick();
        Intent store = waitForNextActivity(shop);
        // Hands the store activity's RESULT_OK back to the shop, as a real store return would, so
        // the shop completes the order.
        shadowOf(shop).receiveResult(store, Activity.RESULT_OK, new Intent());
    }

    private static Dialog chooseQuantity(ShopActivity shop, String booster) {
        priceView(shop, booster).performClick();
        idle();
        // Clicking a booster's price opens the quantity dialog, which after idle is the latest
        // dialog and starts at quantity 1.
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(View view) {
        // A press and a release go through dispatchTouchEvent, so touch listeners on the view see
        // them, which performClick would bypass; idle then runs what they posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private static View priceView(ShopActivity shop, String item) {
        // The row is found by its text, and its price view serves both as the buy button and as
        // the place that shows the price or the Bought mark.
        return itemWithText(shop, item).findViewById(R.id.tvPrice);
    }

    private static String price(ShopActivity shop, String item) {
        return ((TextView) priceView(shop, item)).getText().toString();
    }

    private static String coins(ShopActivity shop) {
        return ((TextView) shop.findViewById(R.id.tvInfo1)).getText().toString();
    }
}
