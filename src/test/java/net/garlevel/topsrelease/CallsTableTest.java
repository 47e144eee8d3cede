/*
 * Robolectric tests for CallsTable, the call list that a search from Home opens, run against the
 * TopsServer that AppTestCase starts. They check the title and row texts for a two-call search,
 * and that tapping a row opens PaymentDetailsActivity with the call key. They also check that a
 * call without a vehicle description shows a red placeholder that does not carry over to a reused
 * row, and that Vehicle keeps the call's address when Location is null.
 */
package net.garlevel.topsrelease;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.garlevel.topsrelease.Model.Vehicle;
import net.garlevel.topsrelease.Views.CallsTable;
import net.garlevel.topsrelease.Views.HomeActivity;
import net.garlevel.topsrelease.Views.PaymentDetailsActivity;

import org.json.JSONObject;
import org.junit.Test;

public class CallsTableTest extends AppTestCase {

    /**
     * Builds the row straight from the adapter with no view to reuse, so its text can be read
     * without the ListView laying it out.
     */
    private static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheVehiclesAndATapOpensThePayment() throws Exception {
        // searchFromHome returns the intent Home started, so launching CallsTable with it shows
        // what the search found.
        CallsTable table = launch(CallsTable.class, searchFromHome("TOW1")).get();
        assertEquals("2 - CALLS", table.getSupportActionBar().getTitle().toString());
        ListView list = table.findViewById(R.id.currentCallsListView);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the second row.
        assertEquals("2019 Honda Civic Silver", row(list, 1, R.id.txtYMMC));
        assertEquals("Call: 10002", row(list, 1, R.id.txtCallNumber));

        // The click runs the list's item listener, and nextStarted takes the intent it started.
        shadowOf(list).performItemClick(1);
        Intent payment = nextStarted();
        assertEquals(PaymentDetailsActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("10002", payment.getStringExtra("SELECTED_CALLKEY"));
    }

    @Test
    public void aVehicleWithoutDescriptionShowsItInRed() throws Exception {
        CallsTable table = launch(CallsTable.class, searchFromHome("KJX4471")).get();
        ListView list = table.findViewById(R.id.currentCallsListView);
        TextView description = list.getAdapter().getView(0, null, list).findViewById(R.id.txtYMMC);
        assertEquals("No Vehicle Description Entered", description.getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.COLOR_TXI_LIGHT_RED), description.getCurrentTextColor());
        assertEquals("Call: 10003", row(list, 0, R.id.txtCallNumber));

        // A second search from a new Home in the same test. The sign-in from searchFromHome is
        // still in the session.
        ListView described = launch(CallsTable.class, search(launch(HomeActivity.class, null).get(), "TOW1")).get().findViewById(R.id.currentCallsListView);
        int plain = ((TextView) described.getAdapter().getView(0, null, described).findViewById(R.id.txtYMMC)).getCurrentTextColor();
        // Passing the view that held the red text as the row to reuse checks that the adapter
        // resets the colour instead of keeping red.
        View recycled = described.getAdapter().getView(0, (View) description.getParent(), described);
        assertEquals(plain, ((TextView) recycled.findViewById(R.id.txtYMMC)).getCurrentTextColor());
    }

    @Test
    public void aNullLocationKeepsTheCallsAddress() throws Exception {
        // JSON null for Location must leave the address from CALvc100Location in place.
        Vehicle vehicle = new Vehicle(new JSONObject("{\"CALvc100Location\": \"12 Quarry Mill Rd\", \"Location\": null}"));
        assertEquals("12 Quarry Mill Rd", vehicle.getLocation());
    }
}
