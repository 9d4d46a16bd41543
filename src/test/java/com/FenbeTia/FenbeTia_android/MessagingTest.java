/*
 * Tests buying and chat flows against the seeded database, reading and writing raw nodes through
 * the AppTest helpers. Every message the app writes under messages is also expected under
 * additional/message_data/listing/buyer, and the chat, seen flags and conversation lists are
 * checked against that copy. The helpers openTable, messagesPage, send and user set up screens and
 * data. Each database write is followed by idle or wait so listeners and pending UI work run
 * before the assertions.
 */
package com.FenbeTia.FenbeTia_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.FenbeTia.FenbeTia_android.fragments.MessagesFragment;
import com.FenbeTia.FenbeTia_android.models.Message;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.karumi.dexter.DexterActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MessagingTest extends AppTest {

    /** The seed's oak table, sold by Sarah (u_sarah). */
    private static final String TABLE = "-LDLL5v----7Zi4_3cDV";

    @Test
    public void offerNeedsAnAmountThenIsSentAsAMessageAndConfirmed() {
        String buyer = signUp("ben@example.com", "secret1");
        MainActivity main = startMain(true);
        openTable(main);
        ((AppBarLayout) view(main, R.id.appbar)).setExpanded(false, false);   // the offer button shows once the header collapses
        // Gives the collapse and the button's appearance time to settle before the button is
        // clicked.
        wait(500);
        click(main, "Make Offer");
        // The asking price comes from the seeded listing, shown on its own line below the prompt.
        assertEquals("This seller is currently asking for\n€300", ((TextView) view(main, R.id.makeOfferAskingPriceTextView)).getText().toString());

        click(main, "Send");
        assertEquals("Price is required", error(main, R.id.makeOfferPrice));
        // With no price, nothing at all may reach the messages node.
        assertNull(read("messages"));

        type(main, R.id.makeOfferPrice, "250");
        click(main, "Send");
        Map<?, ?> messages = (Map<?, ?>) read("messages");
        assertEquals(1, messages.size());
        Map<?, ?> offer = (Map<?, ?>) messages.values().iterator().next();
        // The typed amount is formatted with two decimals: 250 becomes €250.00.
        assertEquals("I would like to make an offer of €250.00 for this item", offer.get("content"));
        assertEquals(buyer, offer.get("author_id"));
        assertEquals(TABLE, offer.get("listing_id"));
        // listing_user holds the buyer's id even on the seller's listing, so each conversation is
        // keyed by listing and buyer, which is the path checked next.
        assertEquals(buyer, offer.get("listing_user"));
        assertEquals(messages, read("additional/message_data/" + TABLE + "/" + buyer));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Oak dining table", dialog.getTitleView().getText().toString());
        assertEquals("You have made an offer of €250.00 for this listing.", dialog.getContentView().getText().toString());
        // The offer sheet must close once the offer has been sent.
        assertNull(text(main, "Make an offer"));

        // The listing deleted meanwhile, an offer is still sent.
        wait(500);
        click(main, "Make Offer");
        // The listing is deleted after the sheet is open but before Send, and the offer must still
        // be written.
        write("listings/" + TABLE, null);
        type(main, R.id.makeOfferPrice, "200");
        click(main, "Send");
        assertEquals(2, ((Map<?, ?>) read("messages")).size());
    }

    @Test
    public void chatShowsBothSidesSendsTextAndLocationAndCallsTheSeller() {
        String buyer = signUp("ben@example.com", "secret1");
        write("users/" + buyer, user("Ben", "Azzopardi"));
        MainActivity main = startMain(true);
        openTable(main);
        // Left before its reads come, the chat is gone without a trace.
        view(main, R.id.listingDetailMessageButton).performClick();
        // Runs the fragment transaction at once, so the chat fragment is attached when back is
        // pressed, before idle lets its database reads arrive.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        // Lets those late reads arrive after the chat has been left; the test expects them to
        // change nothing and not to fail.
        wait(500);
        view(main, R.id.listingDetailMessageButton).performClick();
        idle();
        // No messages yet: the other party is the listing's author.
        assertEquals("Sarah", ((TextView) view(main, R.id.chatTitle)).getText().toString());
        // Calling needs the phone permission: refused, nothing is called.
        click(main, "Call");
        // runDexter brings up the permission-request activity and returns it, so its request can
        // be answered.
        DexterActivity dexter = runDexter();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        // Answers the pending request as denied, the way the platform would report it.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        // Drains every intent that was started and checks that none is a call, not just the most
        // recent one.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) assertNotEquals(Intent.ACTION_CALL, started.getAction());
        // Granting the permission to the application means the next request succeeds without
        // another dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(main, "Call");
        runDexter();
        // The number comes from the seller's seeded profile.
        assertEquals("tel:79000003", shadowOf(main).getNextStartedActivity().getDataString());

        // A message of spaces only must not be sent.
        type(main, R.id.chatEditText, "   ");
        click(main, "Send");
        assertNull(read("messages"));
        type(main, R.id.chatEditText, "Is it still available?");
        click(main, "Send");
        // A sent text clears the input field.
        assertEquals("", ((EditText) view(main, R.id.chatEditText)).getText().toString());
        // The seller's reply, timestamped now, is written straight to the database, as another
        // device would do it.
        send("u_sarah", TABLE, buyer, "Yes, it is.", 0);

        RecyclerView chat = view(main, R.id.chatRecyclerView);
        // Own messages are drawn in white and the other party's in the dark text color; this tells
        // the two sides apart.
        assertEquals(main.getResources().getColor(R.color.white), text(chat, "Is it still available?").getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.colorTextDark), text(chat, "Yes, it is.").getCurrentTextColor());
        // The other user's message is marked seen, the own one is not.
        for (Object value : ((Map<?, ?>) read("additional/message_data/" + TABLE + "/" + buyer)).values()) {
            Map<?, ?> message = (Map<?, ?>) value;
            // The message content is the assertion label; seen must be true exactly when the
            // author is not the buyer.
            assertEquals((String) message.get("content"), !buyer.equals(message.get("author_id")), message.get("seen"));
        }

        // Location: refused, a dialog says so and nothing is sent.
        click(main, "Location");
        dexter = runDexter();
        request = shadowOf(dexter).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("Permission required", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        // Still only the question and the reply: the refused location request sent nothing.
        assertEquals(2, ((Map<?, ?>) read("messages")).size());

        // Granted, with no fix yet nothing is sent; then the last known fix is sent, and its row
        // shows a map with a marker there.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(main, "Location");
        runDexter();
        // Granted, but with no last known fix nothing is sent yet.
        assertEquals(2, ((Map<?, ?>) read("messages")).size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.8989);
        fix.setLongitude(14.5146);
        fix.setTime(System.currentTimeMillis());
        // Sets the last known GPS fix, which the next Location click reads.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        click(main, "Location");
        runDexter();
        Map<?, ?> location = null;
        // Picks out the message that carries a location map; the text messages have none.
        for (Object value : ((Map<?, ?>) read("messages")).values())
            if (((Map<?, ?>) value).get("location") != null) location = (Map<?, ?>) ((Map<?, ?>) value).get("location");
        assertEquals(35.8989, ((Number) location.get("latitude")).doubleValue(), 1e-9);
        assertEquals(14.5146, ((Number) location.get("longitude")).doubleValue(), 1e-9);
        // Three rows, in order: the question, the reply and the location, so the location row is
        // at index 2.
        assertEquals(3, chat.getChildCount());
        MapView map = chat.getChildAt(2).findViewById(R.id.chatItemMap);
        assertEquals(View.VISIBLE, map.getVisibility());
        List<LatLng> markers = new ArrayList<>();
        // The callback collects the marker positions once the map is ready; idle runs it before
        // the count is checked.
        map.getMapAsync(googleMap -> markers.addAll(googleMap.getMarkerPositions()));
        idle();
        assertEquals(1, markers.size());
        assertEquals(35.8989, markers.get(0).latitude, 1e-9);
        assertEquals(14.5146, markers.get(0).longitude, 1e-9);

        // Opened again, the title and the call come from the other party's messages.
        view(main, R.id.backButton).performClick();
        idle();
        view(main, R.id.listingDetailMessageButton).performClick();
        idle();
        // On the second opening the title must still name the seller, now found from the seller's
        // messages in the conversation.
        assertEquals("Sarah", ((TextView) view(main, R.id.chatTitle)).getText().toString());
        click(main, "Call");
        runDexter();
        Intent call = shadowOf(main).getNextStartedActivity();
        // The grant from earlier still holds, so this time the call intent is actually started.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:79000003", call.getDataString());
    }

    @Test
    public void messagesTabListsTheListingOnceForBuyerAndSellerAndOpensTheConversation() {
        // The seller signs up first and is still signed in while the profile and listing are
        // written.
        String seller = signUp("sam@example.com", "secret1");
        write("users/" + seller, user("Sam", "Grech"));
        Map<String, Object> bike = new HashMap<>();
        bike.put("title", "Road bike");
        bike.put("price", "€150");
        bike.put("author_id", seller);
        bike.put("images", Arrays.asList("file:///android_asset/seed/listing_table.png"));
        // A listing made by the test, with one image, so no seed data is involved.
        write("listings/-Lbike", bike);
        FirebaseAuth.getInstance().signOut();
        String buyer = signUp("ben@example.com", "secret1");
        write("users/" + buyer, user("Ben", "Azzopardi"));
        // Two messages, one a minute ago and one now; the list row must show the latest.
        send(buyer, "-Lbike", buyer, "Hello", 60);
        send(buyer, "-Lbike", buyer, "Is it still for sale?", 0);

        // The buyer's Buying page: one row, opening the chat with the seller.
        MainActivity main = startMain(true);
        View buying = messagesPage(main, 0);
        RecyclerView rows = buying.findViewById(R.id.messagesListRecyclerView);
        assertEquals(1, rows.getChildCount());
        assertNotNull(text(rows, "Is it still for sale?"));
        // The buyer sells nothing, so the Selling page shows its empty text.
        assertEquals(View.VISIBLE, messagesPage(main, 1).findViewById(R.id.messagesListEmptyText).getVisibility());
        tap(rows, "Road bike");
        // The chat title shows the other party's first name from their profile.
        assertEquals("Sam", ((TextView) view(main, R.id.chatTitle)).getText().toString());
        assertNotNull(text(view(main, R.id.chatRecyclerView), "Hello"));

        // The seller's Selling page: one row -> the listing's conversations -> the chat.
        FirebaseAuth.getInstance().signOut();
        // Signs in as the seller; a new MainActivity is started so the tabs load for this user.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("sam@example.com", "secret1");
        idle();
        main = startMain(true);
        View selling = messagesPage(main, 1);
        rows = selling.findViewById(R.id.messagesListRecyclerView);
        assertEquals(1, rows.getChildCount());
        tap(rows, "Road bike");
        assertEquals("Road bike", ((TextView) view(main, R.id.listingMessagesToolbarTitle)).getText().toString());
        RecyclerView conversations = view(main, R.id.listingMessagesRecyclerView);
        assertEquals(1, conversations.getChildCount());
        assertNotNull(text(conversations, "Is it still for sale?"));
        // Each conversation row shows a date, which must not be empty.
        assertNotEquals("", ((TextView) conversations.getChildAt(0).findViewById(R.id.messageListItemDate)).getText().toString());
        // Unseen messages from the buyer make the row bold.
        assertSame(TypefaceUtils.load(main.getAssets(), "fonts/ProximaNova-Bold.otf"), text(conversations, "Ben Azzopardi").getTypeface());
        tap(conversations, "Ben Azzopardi");
        assertEquals("Ben", ((TextView) view(main, R.id.chatTitle)).getText().toString());
        // Opening the chat as the seller marks every message in that conversation as seen,
        // including both of the buyer's.
        for (Object message : ((Map<?, ?>) read("additional/message_data/-Lbike/" + buyer)).values())
            assertEquals(true, ((Map<?, ?>) message).get("seen"));
        view(main, R.id.backButton).performClick();
        idle();
        // After going back the same row is drawn in the regular font, because nothing in it is
        // unseen anymore.
        assertSame(TypefaceUtils.load(main.getAssets(), "fonts/ProximaNova-Regular.otf"), text(conversations, "Ben Azzopardi").getTypeface());

        // Rows drawn anew for other conversations show only their own user, also after a change
        // of another; left, the screen is gone without a trace.
        write("users/u_tom", user("Tom", "Borg"));
        // A second user writes, then the buyer, then the second user again, each time timestamped
        // now, so rows are redrawn in a new order between the writes.
        for (String author : new String[] {"u_tom", buyer, "u_tom"}) {
            send(author, "-Lbike", author, "Still for sale?", 0);
            wait(500);
        }
        // The buyer's name changes while the list is shown; the second user's row must keep
        // showing its own user's name.
        write("users/" + buyer + "/full_name", "Ben A.");
        wait(500);
        assertNotNull(text(conversations, "Tom Borg"));
        // After the list is left, the name is written back; that write must reach no leftover
        // listener of the closed screen.
        main.onBackPressed();
        wait(500);
        write("users/" + buyer + "/full_name", "Ben Azzopardi");
    }

    /** Browse -> the oak table's tile in Recently added. */
    private static void openTable(MainActivity main) {
        tap(view(main, R.id.browseRecentRecyclerView), "Oak dining table");
        // Gives the detail screen time to load the listing before the tests use it.
        wait(1000);
    }

    /** Opens the messages tab and returns its Buying (0) or Selling (1) page. */
    private static View messagesPage(MainActivity main, int page) {
        // Tab index 3 is the messages tab, as in the notification tests.
        openTab(main, 3);
        ViewPager pager = view(main, R.id.messagesViewPager);
        // Switches without smooth scrolling, so the page is current at once.
        pager.setCurrentItem(page, false);
        idle();
        // Takes the page's view from the adapter's own fragment list, because the ViewPager does
        // not expose its pages.
        return ((MessagesFragment.MessagesPagerAdapter) pager.getAdapter()).getFragments().get(page).getView();
    }

    /** A message as the chat screen sends it, written that many seconds ago. */
    private static void send(String author, String listing, String buyer, String text, long secondsAgo) {
        // push() creates a new unique key. The timestamp is in seconds: now divided by 1000, minus
        // secondsAgo, so 60 gives a minute earlier.
        FirebaseDatabase.getInstance().getReference("messages").push()
                .setValue(new Message(author, text, listing, buyer, new Date().getTime() / 1000 - secondsAgo));
        // Lets the app's database listeners react before the caller goes on.
        idle();
    }

    /**
     * A minimal profile: full_name joins first and last name with a space, so "Ben" and
     * "Azzopardi" give the "Ben Azzopardi" the conversation rows show.
     */
    private static Map<String, Object> user(String firstName, String lastName) {
        Map<String, Object> user = new HashMap<>();
        user.put("first_name", firstName);
        user.put("last_name", lastName);
        user.put("full_name", firstName + " " + lastName);
        user.put("gender", "MALE");
        return user;
    }
}
