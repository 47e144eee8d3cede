/*
 * Builds one list row per Vehicle, showing its year, make, model and color and its call key. Rows
 * are reused, and the tag of each recycled view keeps the layout's original text colour.
 */
package net.garlevel.topsrelease.Views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import net.garlevel.topsrelease.Model.Vehicle;
import net.garlevel.topsrelease.R;

public class VehicleListAdapter extends ArrayAdapter<Vehicle>
{

    private final String TAG = getClass().getSimpleName();
    /**
     * Kept so getView can look up each row's vehicle by position; it is the same list passed to
     * the superclass.
     */
    private final List<Vehicle> vehicles;

    public VehicleListAdapter(Context context, int resource, List<Vehicle> vehicles)
    {
        super(context, resource,vehicles);

        this.vehicles = vehicles;
    }

    @Override
    public View getView (final int position, final View convertView, final ViewGroup parent)
    {
        View view = convertView;

        if(view == null)
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.results_row,parent,false);
            // Keeps the layout's own text colour, so a recycled row can return to it.
            view.setTag(((TextView) view.findViewById(R.id.txtYMMC)).getTextColors());
        }

        // position comes from the ListView and indexes into vehicles.
        Vehicle vehicle = vehicles.get(position);

        TextView tvYMMC = view.findViewById(R.id.txtYMMC);
        String ymmcText = String.format("%s %s %s %s",vehicle.getYear(),vehicle.getMake(),vehicle.getModel(),vehicle.getColor());
        // Whitespace is stripped so that four empty fields, which format as "   ", count as no
        // description.
        String checkText = ymmcText.replaceAll("\\s+","");

        if (checkText.length() <= 0)
        {
            ymmcText = "No Vehicle Description Entered";
            tvYMMC.setTextColor(ContextCompat.getColor(getContext(), R.color.COLOR_TXI_LIGHT_RED));
        }
        else
        {
            // A recycled row may still be red from an earlier empty vehicle, so the saved colour
            // is restored.
            tvYMMC.setTextColor((ColorStateList) view.getTag());
        }

        tvYMMC.setText(ymmcText);

        TextView tvCallNumber = view.findViewById(R.id.txtCallNumber);
        // A key of "1234" shows as "Call: 1234".
        tvCallNumber.setText(String.format("Call: %s",vehicle.getCallKey()));

        return view;
    }
}
