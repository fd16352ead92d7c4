/*
 * Feeds an expandable list from the shared Elements object, with diagnostic elements as groups and
 * their diagnostic parameters as children. Every read of Elements is wrapped in semAcquire and
 * semRelease. Group rows show the element name. Child rows show the parameter's display name and
 * its measured value, and enum values are turned into the matching text from the parameter's XML
 * description. Positions serve as both items and ids.
 */
package com.elvetia.pult;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

public class DiagAdapter extends BaseExpandableListAdapter
{
    Context context;
    LayoutInflater linflater;
    GlobalVars globalVars;
    Elements elements;

    DiagAdapter(Context t_context, GlobalVars t_globalVars)
    {
        context = t_context;
        globalVars = t_globalVars;
        elements = t_globalVars.elements;
        linflater = ( LayoutInflater ) t_context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public int getGroupCount()
    {
        // The count is read under the lock and returned after the release, so the lock is not held
        // while the list view works.
        elements.semAcquire();
        int count = elements.getDiagElementsCount();
        elements.semRelease();

        return count;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        elements.semAcquire();
        int count = elements.getDiagParametrsCount(groupPosition);
        elements.semRelease();

        return count;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are plain positions, so they stay stable only while the set of elements does not
        // change.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        elements.semAcquire();
        String ss = elements.getDiagElementName(groupPosition);
        elements.semRelease();

        if (convertView == null)
        {
            convertView = linflater.inflate(R.layout.diag_group_item, parent, false);
        }

        TextView device_name = ((TextView) convertView.findViewById(R.id.device_name));
        if(device_name != null)
        {
            device_name.setText(ss);
            globalVars.SetTextApperance(context, device_name);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // getChildrenCount takes and releases the lock itself, so it must run before the lock
        // below is taken.
        Log.d("ABC", "getChildView = "+groupPosition+" "+childPosition+" "+getChildrenCount(groupPosition));

        // A new view is inflated on every call and convertView is not reused, so no stale value
        // can remain from another row.
        View view = linflater.inflate(R.layout.diag_child_item, parent, false);

        // The lock covers the whole lookup and formatting, so the element, parameter and value
        // come from the same state.
        elements.semAcquire();
        Element tempElement = elements.getDiagElement(groupPosition);
        if(tempElement != null)
        {
            Parametr tempParametr = elements.getDiagParametr(tempElement, childPosition);
            if(tempParametr != null)
            {
                // Position 0 selects the parameter's first XML value description.
                String ss = tempElement.getParametrName(tempParametr, 0);

                TextView param_name = ((TextView) view.findViewById(R.id.param_name));
                if(param_name != null)
                {
                    param_name.setText(ss);
                    globalVars.SetTextApperance(context, param_name);
                }

                // Show the measured value; enum values are mapped to their text
                String measValue = elements.getDiagSubParametrValue(tempParametr);
                XMLParam xmlParam = tempParametr.xmlParam;

                // With no measured value, the measure field keeps the text from the layout.
                if(measValue != null)
                {
                    // For enum parameters the measured value is an index into the text list: with
                    // the list ["Off","On"], "1" shows "On", and an index past the end leaves ss
                    // as the parameter name.
                    if (xmlParam.values.get(0).dt.equals("enum"))
                    {
                        int value = Integer.parseInt(measValue);

                        if (xmlParam.values.get(0).list.size() > value)
                        {
                            ss = xmlParam.values.get(0).list.get(value);
                        }
                    } else
                    {
                        ss = measValue;
                    }

                    TextView measure = ((TextView) view.findViewById(R.id.measure));
                    if (measure != null)
                    {
                        measure.setText(ss);
                        globalVars.SetTextApperance(context, measure);

                    }
                }
            }
        }

        elements.semRelease();

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
}
