/*
 * Shows a list of vehicles passed in by the launching intent and opens payment details for the row
 * the user taps. Callers build the intent with newIntent, which stores the list under a private
 * key that onCreate reads back. The same list feeds both the adapter and the click handler, so a
 * row's position indexes straight into it.
 */
package net.garlevel.topsrelease.Views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.garlevel.topsrelease.Model.Vehicle;
import net.garlevel.topsrelease.R;

public class CallsTable extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();
    private static final String SEARCH_RESULTS = "com.txisystems.topsrelease.search_results";

    private ListView lv;
    private ArrayList<Vehicle> callList;
    private ActionBar actionBar;

    public static Intent newIntent(Context context, ArrayList<Vehicle> arrayList) {
        Intent intent = new Intent(context, CallsTable.class);

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(SEARCH_RESULTS, arrayList);
        intent.putExtras(bundle);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calls_table);

        Bundle bundle = getIntent().getExtras();

        try {
            // When the intent carries no extras, bundle is null and this call throws, so the
            // screen closes before any view is bound.
            callList = bundle.getParcelableArrayList(SEARCH_RESULTS);
        } catch (NullPointerException np) {
            finish();
            return;
        }

        this.actionBar = getSupportActionBar();

        if (this.actionBar != null) {
            this.actionBar.setDisplayHomeAsUpEnabled(true);
            // The title counts the entries; for example, a list of three vehicles gives "3 -
            // CALLS".
            this.actionBar.setTitle(String.format("%s - CALLS", callList.size()));
        }

        VehicleListAdapter adapter = new VehicleListAdapter(this, R.layout.results_row, callList);

        this.lv = findViewById(R.id.currentCallsListView);
        this.lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CallsTable.this, PaymentDetailsActivity.class);
                // Only the call key of the vehicle at the tapped position is handed on, not the
                // vehicle itself.
                intent.putExtra("SELECTED_CALLKEY", callList.get(position).getCallKey());
                startActivity(intent);
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
