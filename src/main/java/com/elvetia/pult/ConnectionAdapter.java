/*
 * Shows the shared instrument list as rows, each with a device's name and address and an
 * auto-connection checkbox. Checking a box saves that instrument's address as the auto-connection
 * address and unchecks every other instrument. Unchecking saves an empty address, and both cases
 * redraw the list. Tapping a row asks the service thread to connect to that row's address and
 * opens MainActivity. ConnectionActivity fills and clears the list and calls notifyDataSetChanged
 * when it grows.
 */
package com.elvetia.pult;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class ConnectionAdapter extends BaseAdapter
{
    Context context;
    Instruments instruments;
    LayoutInflater linflater;
    GlobalVars globalVars;

    /**
     * Keeps references to the shared instruments and global state, so rows reflect the list that
     * ConnectionActivity edits.
     */
    ConnectionAdapter(Context t_context, Instruments t_instruments, GlobalVars t_globalVars)
    {
        context = t_context;
        instruments = t_instruments;
        linflater = (LayoutInflater) t_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        globalVars = t_globalVars;
    }

    @Override
    public int getCount()
    {
        return instruments.instruments.size();
    }

    @Override
    public Object getItem(int position)
    {
        return instruments.instruments.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row position serves as the id, so ids change when the list is cleared and refilled.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        Instrument tempInstrument = getInstrument(position);

        // A recycled row is reused as it is; every field below is rewritten, so no value from its
        // previous instrument remains.
        if (convertView == null)
        {
            convertView = linflater.inflate(R.layout.connection_item, parent, false);
        }

        String ss = tempInstrument.name;

        ((TextView) convertView.findViewById(R.id.device_name)).setText(ss);

        ss = tempInstrument.address;

        ((TextView) convertView.findViewById(R.id.device_address)).setText(ss);

        CheckBox tempCheckBox = (CheckBox) convertView.findViewById(R.id.check_box);

        if(tempCheckBox != null)
        {
            // The checked state is set while no listener is attached, so redrawing a row does
            // not fire it. The listener reads this row's instrument from the tag.
            tempCheckBox.setOnCheckedChangeListener(null);
            tempCheckBox.setTag(tempInstrument);
            if(tempInstrument.autoConnection == true)
            {
                tempCheckBox.setChecked(true);
            }
            else
            {
                tempCheckBox.setChecked(false);
            }
            tempCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() //Чек-бокс выбора при подключении
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    CheckBox tempCheckBox = (CheckBox) buttonView;
                    // Reading the instrument from the tag gives the row's current instrument even
                    // after the view was recycled for another position.
                    Instrument tempInstrument = (Instrument) tempCheckBox.getTag();

                    tempInstrument.autoConnection = isChecked;
                    if(isChecked == true)
                    {
                        instruments.autoConnectionAddress = tempInstrument.address;
                        globalVars.SaveAutoConnection();

                        // Only one instrument may be the auto-connection target: the others are
                        // unchecked here, and the redraw then updates their checkboxes.
                        for (Instrument crInstrument : instruments.instruments)
                        {
                            if(crInstrument != tempInstrument)
                            {
                                crInstrument.autoConnection = false;
                            }
                        }
                    }
                    else
                    {
                        instruments.autoConnectionAddress = "";
                        globalVars.SaveAutoConnection();
                    }

                    // The redraw applies the changed flags of the other rows; getView calls
                    // setChecked with no listener attached, so this does not loop.
                    notifyDataSetChanged();
                }
            });
        }

        convertView.setOnClickListener(new View.OnClickListener()   //Выбор из списка для подключения
        {
            @Override
            public void onClick(View view)
            {
                // position is captured when the row is drawn, and the instrument is read from the
                // global list at click time.
                globalVars.serviceThread.StartConnection(globalVars.instruments.instruments.get(position).address);

                Intent intent = new Intent(context, MainActivity.class);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    public Instrument getInstrument(int position)
    {
        return ((Instrument) getItem(position));
    }
}
