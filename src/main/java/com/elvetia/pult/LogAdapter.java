/*
 * List adapter over the shared Elements log. Each row shows one LogElement, and the count and row
 * reads are taken under the Elements lock. Positions serve as both items and ids.
 */
package com.elvetia.pult;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class LogAdapter extends BaseAdapter {

    Context context;
    Elements elements;

    LayoutInflater	linflater;

    LogAdapter(Context	t_context, Elements t_elements)
    {
        this.context = t_context;
        this.elements = t_elements;
        linflater = (LayoutInflater) t_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reads the size under the lock so it matches a parser adding entries at the same time.
     */
    @Override
    public int getCount() {

        int tempCount = 0;

        elements.semAcquire();

        tempCount = elements.log.size();

        elements.semRelease();

        return tempCount;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Reuses convertView when one is given. Each row reads "Time Name.ParametrName"; with time
     * "10:05", name "Pump" and parameter "Speed", the row shows "10:05 Pump.Speed". Position i
     * must be less than the log size.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        View view = convertView;

        elements.semAcquire();

        LogElement tempLogElement = elements.log.get(i);

        if (view == null) {
            view = linflater.inflate(R.layout.log_item, parent, false);
        }

        if (tempLogElement != null) {
            TextView param_name = (TextView) view.findViewById(R.id.param_name);
            param_name.setText(tempLogElement.Time + " " + tempLogElement.Name + "." + tempLogElement.ParametrName);
        }

        elements.semRelease();

        return view;
    }
}
