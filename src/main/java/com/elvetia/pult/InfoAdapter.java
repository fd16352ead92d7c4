/*
 * Expandable-list adapter over the info part of the shared Elements model: each group is an info
 * element and each child is one of its parameters. Every read of Elements is wrapped in semAcquire
 * and semRelease, because the model is also changed outside the UI. Positions serve as both items
 * and ids, and each group view expands its own group, so every group is shown open.
 */
package com.elvetia.pult;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

public class InfoAdapter extends BaseExpandableListAdapter {

    Context context;
    GlobalVars	globalVars;
    Elements elements;

    LayoutInflater	linflater;

    InfoAdapter(Context	t_context, GlobalVars t_globalVars)
    {
        this.context = t_context;
        this.globalVars = t_globalVars;
        this.elements = t_globalVars.elements;
        linflater = (LayoutInflater) t_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reads the count under the model lock so it agrees with a parser updating the model at the
     * same time.
     */
    @Override
    public int getGroupCount() {
        int tempCount = 0;

        elements.semAcquire();

        tempCount = elements.getInfoElementsCount();

        elements.semRelease();

        return tempCount;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int tempCount = 0;

        elements.semAcquire();

        tempCount = elements.getInfoParametrsCount(groupPosition);

        elements.semRelease();

        return tempCount;
    }

    /**
     * Returns the position itself, not an element; callers must look the element up through
     * Elements.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids equal positions, so they stay stable only while the element order does not change.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * The name is read under the lock, and the lock is released before the view is inflated or
     * styled, so it is held only briefly.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View view = convertView;

        elements.semAcquire();
        String ss = elements.getInfoElementName(groupPosition);
        elements.semRelease();

        if (view == null)
        {
            view = linflater.inflate(R.layout.info_group_item, parent, false);
        }

        TextView device_name = (TextView) view.findViewById(R.id.device_name);
        if (device_name != null) {
            device_name.setText(ss);
            globalVars.SetTextApperance(context, device_name);
        }

        // Expanding from inside getGroupView keeps every bound group open; the user cannot
        // collapse a group for longer than the next redraw.
        ExpandableListView mExpandableListView = (ExpandableListView) parent;
        mExpandableListView.expandGroup(groupPosition);

        return view;
    }

    /**
     * Always inflates a new row and ignores convertView. The label shows the parameter name; the
     * value comes from getInfoSubParametrValue and, for enum parameters, is turned into text from
     * the first value description's list.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View view;

        String ss = "";
        String measValue = "";

        Log.d("ABC", "getChildView = " + groupPosition + " " + childPosition + " " + getChildrenCount(groupPosition));

        view = linflater.inflate(R.layout.info_child_item, parent, false);

        elements.semAcquire();

        Element tempElement = elements.getInfoElement(groupPosition);
        if (tempElement != null)
        {
            Parametr tempParametr = elements.getInfoParametr(tempElement, childPosition);
            if (tempParametr != null)
            {
                ss = tempElement.getParametrName(tempParametr, 0);
                TextView param_name = (TextView) view.findViewById(R.id.param_name);
                if (param_name != null)
                {
                    param_name.setText(ss);
                    globalVars.SetTextApperance(context, param_name);
                }
                // A null value leaves the measure view with its layout default.
                measValue = elements.getInfoSubParametrValue(tempParametr);

                XMLParam xmlParam = tempParametr.xmlParam;

                if (measValue != null)
                {
                    // For an enum, the value is parsed as an index: with a list of three entries,
                    // "2" shows the third entry. An index at or past the list size leaves ss
                    // holding the parameter name, which is then shown as the value.
                    if (xmlParam.values.get(0).dt.equals("enum"))
                    {
                        int value_enum = Integer.parseInt(measValue);
                        if (xmlParam.values.get(0).list.size() > value_enum)
                        {
                            ss = xmlParam.values.get(0).list.get(value_enum);
                        }
                    }
                    else
                    {
                        ss = measValue;
                    }

                    TextView measure = (TextView) view.findViewById(R.id.measure);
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
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
