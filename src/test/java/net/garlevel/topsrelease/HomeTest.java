/*
 * Exercises the home screen in four areas. The first is the gate that runs once the window gains
 * focus: it sends the user to login when signed out, to onboarding when kFirstBoot is false, and
 * otherwise shows a welcome or a no-connection message. The second is the one-time encoding of the
 * stored password, and the third is storing business details. The fourth is vehicle search by tag
 * or call number against the test server, whose results open CallsTable with a parcelable list of
 * vehicles. Searches are also checked for their request parameters and for the message shown when
 * input is too short, credentials are refused, the server is unreachable or the device is offline.
 */
package net.garlevel.topsrelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.garlevel.topsrelease.LoggingManager.LoggingManager;
import net.garlevel.topsrelease.Model.Vehicle;
import net.garlevel.topsrelease.SupportingFiles.Utilities;
import net.garlevel.topsrelease.Views.CallsTable;
import net.garlevel.topsrelease.Views.HomeActivity;
import net.garlevel.topsrelease.Views.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class HomeTest extends AppTestCase {

    /**
     * Confirms that the intent opens CallsTable, then reads the vehicle list from the extra key
     * the screen writes; the key string must match it exactly, including its prefix.
     */
    private static ArrayList<Vehicle> vehicles(Intent callsTable) {
        assertEquals(CallsTable.class.getName(), callsTable.getComponent().getClassName());
        return callsTable.getExtras().getParcelableArrayList("com.txisystems.topsrelease.search_results");
    }

    /**
     * The gate tests expect a redirect or welcome only after focus is reported, so this helper
     * reports focus by hand after launching.
     */
    private HomeActivity focusedHome() {
        HomeActivity home = launch(HomeActivity.class, null).get();
        home.onWindowFocusChanged(true);
        return home;
    }

    @Test
    public void gateSendsToLoginThenToOnboarding() {
        HomeActivity home = focusedHome();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(home.isFinishing());

        signIn();
        // With kFirstBoot false the gate sends the user to onboarding; finishing onboarding sets
        // it true.
        session().setBoolForKey("kFirstBoot", false);
        home = focusedHome();
        assertEquals(OnBoardingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void gateWelcomesTheUserOrShowsNoConnection() {
        signIn();
        HomeActivity home = focusedHome();
        assertNull(nextStarted());
        assertEquals("Welcome, driver1", text(home, R.id.tvUsername));
        assertEquals("VERSION: 2021.1", text(home, R.id.tvVersion));

        goOffline();
        home = focusedHome();
        TextView username = home.findViewById(R.id.tvUsername);
        assertEquals(home.getString(R.string.error_no_internet_connection), username.getText().toString());
        // The offline message is also animated, so a running animation is part of the check.
        assertNotNull(username.getAnimation());
    }

    @Test
    public void passwordIsEncodedOnceAndStillAuthenticates() throws Exception {
        signIn();
        launch(HomeActivity.class, null);
        // On first launch the screen replaces the stored plain password with Utilities.encodeText
        // of it and sets DID_ENC_PASSWORD.
        String encoded = Utilities.encodeText("Hook&Chain7");
        assertEquals(encoded, session().getValueForKey("kPassword"));
        assertTrue(session().getBoolForKey("DID_ENC_PASSWORD"));

        // A second launch must not encode again: the value stays the same, and a search with the
        // encoded password still authenticates, returning 2 vehicles for "TOW1".
        HomeActivity again = launch(HomeActivity.class, null).get();
        assertEquals(encoded, session().getValueForKey("kPassword"));
        assertEquals(2, vehicles(search(again, "TOW1")).size());
    }

    @Test
    public void businessDetailsAreKeptOrAnEmptyReplyLogged() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn();
        HomeActivity home = launch(HomeActivity.class, null).get();
        // Business details arrive asynchronously, so the test waits until the stored preferences
        // contain the business name.
        waitFor(() -> session().getAllPrefs().contains("Ridgeline Towing & Recovery"));

        // A reply whose Data object is empty is logged as an error, which is kept because write
        // access was granted above.
        home.processResults(new JSONObject("{\"Data\": {}}"), "GetDetails");
        assertTrue(LoggingManager.getInstance(app).getLogReport().contains("ERROR GETTING BUSINESS INFO"));
    }

    @Test
    public void searchFindsByTagOrCallNumber() throws Exception {
        // The lowercase tag is sent as typed in the VIN parameter, and no CallNum is sent; results
        // come back in call-key order 10001, 10002.
        ArrayList<Vehicle> byTag = vehicles(searchFromHome("tow1"));
        assertEquals("10001", byTag.get(0).getCallKey());
        assertEquals("10002", byTag.get(1).getCallKey());
        JSONObject sent = server.lastParameters("FindVehicles");
        assertEquals("tow1", sent.getString("VIN"));
        assertTrue(!sent.has("CallNum"));

        HomeActivity home = launch(HomeActivity.class, null).get();
        // "10-003" is treated as a call number: the dash is removed and "10003" is sent as
        // Barcode, matching one vehicle.
        ArrayList<Vehicle> byCall = vehicles(search(home, "10-003"));
        assertEquals(1, byCall.size());
        assertEquals("10003", byCall.get(0).getCallKey());
        assertEquals("10003", server.lastParameters("FindVehicles").getString("Barcode"));
    }

    @Test
    public void eachSearchListsOnlyItsOwnVehicles() throws Exception {
        signIn();
        HomeActivity home = launch(HomeActivity.class, null).get();
        assertEquals("10001", vehicles(search(home, "TOW1001")).get(0).getCallKey());

        // A second search on the same screen must list only its own match and carry no vehicles
        // over from the first.
        ArrayList<Vehicle> second = vehicles(search(home, "HRT2290"));
        assertEquals(1, second.size());
        assertEquals("10004", second.get(0).getCallKey());

        ((EditText) home.findViewById(R.id.txtSearchField)).setText("ZZZZ");
        home.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> text(home, R.id.lblSearchMessage).equals("NO RESULTS FOUND"));
        assertNull(nextStarted());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnSearch).getVisibility());
    }

    @Test
    public void shortOfflineOrRefusedSearchesShowTheirMessage() throws Exception {
        signIn();
        HomeActivity home = launch(HomeActivity.class, null).get();
        EditText field = home.findViewById(R.id.txtSearchField);
        // " TO1 " is three characters once trimmed and is rejected before any request, while the
        // four-character "TOW1" below goes through.
        field.setText(" TO1 ");
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        assertEquals(home.getString(R.string.searchNotEnoughCharacters), text(home, R.id.lblSearchMessage));

        // With a wrong stored password, the server's refusal appears in a toast prefixed "ERROR
        // FROM TOPS: ".
        session().setValueForKey("kPassword", "wrong");
        field.setText("TOW1");
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        waitFor(() -> "ERROR FROM TOPS: Invalid user name or password".equals(ShadowToast.getTextOfLatestToast()));

        serverUnreachable();
        View searchButton = home.findViewById(R.id.btnSearch);
        searchButton.performClick();
        // The button hides while the request runs; after the failure it returns, and the progress
        // bar is hidden again.
        assertEquals(View.INVISIBLE, searchButton.getVisibility());
        waitFor(() -> searchButton.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.progressBar2).getVisibility());

        goOffline();
        home.findViewById(R.id.btnSearch).performClick();
        // Offline is detected before any request: the last FindVehicles parameters are still those
        // of the earlier "TOW1" search, sent as TagNumber.
        assertEquals(home.getString(R.string.networkNotAvailble), text(home, R.id.lblSearchMessage));
        assertEquals("TOW1", server.lastParameters("FindVehicles").getString("TagNumber"));
        assertNull(nextStarted());
    }
}
