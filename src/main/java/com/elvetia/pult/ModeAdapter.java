/*
 * Adapts the mode elements of the shared Elements to a ListView, reading the count, the names and
 * the element objects under the elements semaphore. Each row shows an element's name. Tapping a
 * row opens ModeEditActivityAdv with that element's Name and Number as the extras "name" and
 * "number". Item and id are both just the position.
 */
package com.elvetia.pult;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ModeAdapter extends BaseAdapter
{
    Elements elements;
    Context context;
    LayoutInflater linflater;
    GlobalVars globalVars;

    ModeAdapter(Context t_context, GlobalVars t_globalVars)
    {
        context = t_context;
        globalVars=t_globalVars;
        elements=globalVars.elements;
        linflater = (LayoutInflater) t_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The count is read again under the semaphore on each call, so it follows any change to the
     * mode elements.
     */
    public int getCount()
    {
        elements.semAcquire();
        int count=elements.getModeElementsCount();
        elements.semRelease();
        return count;
    }

    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused, and only its text, style, listener and tag are refreshed.
        View view = convertView;
        elements.semAcquire();
        String ss = elements.getModeElementName(position);
        Element tempElement = elements.getModeElement(position);
        elements.semRelease();
        if (view == null)
        {
            view = linflater.inflate(R.layout.mode_group_item, parent, false);
        }
        TextView deviceName = (TextView) view.findViewById(R.id.device_name);
        if (deviceName != null)
        {
            deviceName.setText(ss);
            globalVars.SetTextApperance(context,deviceName);
            deviceName.setTextColor(context.getResources().getColor(R.color.black));
        }
        // The listener reads the element from the row's tag instead of capturing the position, so
        // a recycled row opens the element it was bound to most recently.
        view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Element tempElement = (Element) view.getTag();
                Intent intent = new Intent(context, ModeEditActivityAdv.class);
                intent.putExtra("name", tempElement.Name);
                intent.putExtra("number", tempElement.Number);
                context.startActivity(intent);
            }
        });
        // The tag has to be refreshed on each bind, because the click listener depends on it.
        view.setTag(tempElement);
        return view;
    }
}
