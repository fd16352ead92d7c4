/*
 * Presents the mode parameters of one Element as groups, each with the values of its mode
 * sub-parameter as children. When IsProgramming is true, child 0 is a control row with minus and
 * plus buttons and a level count, and the value children move down by one. Values form levels of
 * xmlParam.values.size() entries each. Plus appends one level of zeros; minus trims one level from
 * the end but never below one level. Both set force_mod, so that apply in ModeActivity sends the
 * sub-parameter. GetModeView picks the editor widget from each value's dt, and element reads are
 * done under the elements semaphore.
 */
package com.elvetia.pult;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

public class ModeEditAdapter extends BaseExpandableListAdapter
{
    Elements elements;
    Context context;
    LayoutInflater linflater;
    /**
     * ModeEditActivity replaces this field when the user swipes, and later calls read the new
     * element.
     */
    Element element;

    ModeEditAdapter(Context t_context, Elements t_elements, Element t_element)
    {
        context = t_context;
        elements = t_elements;
        element = t_element;
        linflater = (LayoutInflater) t_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount()
    {
        int count;
        elements.semAcquire();
        count = element.getModeParametrsCount();
        elements.semRelease();
        Log.d("ABC","EditModeAdapter getGroupCount "+count);
        return count;
    }

    /**
     * The result is the value count, plus one for the control row when the parameter is
     * programming. For example, 6 values give 7 children.
     */
    @Override
    public int getChildrenCount(int groupPosition)
    {
        int count;
        Log.d("ABC","EditModeAdapter getChildrenCount_0 ");
        elements.semAcquire();
        count = element.getModeSubParametrValuesCount(groupPosition);
        Log.d("ABC","EditModeAdapter getChildrenCount_1 "+count);
        if(element.getModeParametr(groupPosition).IsProgramming()==true)
        {
            count++;
        }
        Log.d("ABC","EditModeAdapter getChildrenCount_2 "+count);
        elements.semRelease();
        Log.d("ABC","EditModeAdapter getChildrenCount_3 "+count);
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
        return true;
    }

    /**
     * When xmlParam has exactly one value, the group row itself is the editor for value 0.
     * Otherwise a plain group layout is used. For programming parameters, param_value shows the
     * newValue of the first numeric value. The group opens automatically when the element has
     * fewer than two mode parameters.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        Log.d("ABC","EditModeAdapter getGroupView "+groupPosition);
        View view;
        elements.semAcquire();
        String  ss = element.getParametrName(element.getModeParametr(groupPosition), 0);
        Parametr tempParametr = element.getModeParametr(groupPosition);
        SubParametr tempSubParametr = element.getModeSubParametr(groupPosition);
        // The sub-parameter must have at least one value, otherwise get(0) throws
        // IndexOutOfBoundsException.
        Value tempValue = tempSubParametr.values.get(0);
        Log.d("ABC","EditModeAdapter getGroupView size "+tempSubParametr.values.size()+" "+ tempParametr.xmlParam.values.size());
        if ( tempParametr.xmlParam.values.size()==1 )
        {
            XMLValue xmlValue=tempParametr.xmlParam.values.get(0);
            view = GetModeView(convertView, parent, tempValue, xmlValue);
        }
        else
        {
            view = linflater.inflate(R.layout.mode_edit_group_item, parent, false);
        }
        elements.semRelease();
        TextView paramName = (TextView) view.findViewById(R.id.param_name);
        paramName.setText(ss);
        if (element.getModeParametr(groupPosition).IsProgramming()==true)
        {
            TextView ParamValue=(TextView)view.findViewById(R.id.param_value);
            if(ParamValue!=null)
            {
                for (int ii=0;ii<tempSubParametr.values.size();ii++)
                {
                    Value floatValue = tempSubParametr.values.get(ii);
                    // Example: for values [boolean, int "12", float], the row shows "12".
                    if ( ( floatValue.dt == Value.TYPE_FLOAT ) || ( floatValue.dt == Value.TYPE_INT ) || ( floatValue.dt == Value.TYPE_INTEGER ))
                    {
                        ParamValue.setText(floatValue.newValue);
                        break;
                    }
                }
            }
            if(element.getModeParametrsCount()<2)
            {
                // parent is cast, so this adapter must be attached to an ExpandableListView.
                ExpandableListView mExpandableListView = (ExpandableListView) parent;
                mExpandableListView.expandGroup(groupPosition);
            }
        }
        return view;
    }

    /**
     * Values are stored in levels of xmlSize each, so this returns the position within a level.
     * For example, with xmlSize 3, child 7 gives 7 % 3 = 1. With xmlSize 0, childPosition is
     * returned.
     */
    int GetXMLSubParamPosition(Parametr tempParametr, int childPosition)
    {
        int xmlSize=tempParametr.xmlParam.values.size();
        if (xmlSize == 0) return childPosition;
        return childPosition % xmlSize;
    }

    /**
     * Picks the layout from dt. BOOLEAN gives a check box. FLOAT, INT and INTEGER give a numeric
     * EditText. ENUM gives a spinner filled from xmlValue. STRING and UNKNOWN give a text
     * EditText. Any other dt gives the unknown layout, with nothing filled in.
     */
    View GetModeView(View convertView, ViewGroup parent, Value tempValue, XMLValue xmlValue)
    {
        Log.d("ABC","EditModeAdapter GetModeView ");
        View view;
        if (tempValue.dt == Value.TYPE_BOOLEAN )
        {
            view = linflater.inflate(R.layout.mode_edit_child_item_bool, parent, false);
            CheckBox tempCheckBox = (CheckBox) view.findViewById(R.id.check_box);
            elements.FillCheckBox(tempCheckBox, tempValue);
        }
        else if ( (tempValue.dt == Value.TYPE_FLOAT ) || ( tempValue.dt == Value.TYPE_INT )  || ( tempValue.dt == Value.TYPE_INTEGER ) )
        {
            view = linflater.inflate(R.layout.mode_edit_child_item_number, parent, false);
            EditText tempEditText = (EditText) view.findViewById(R.id.param_value);
            elements.FillEditText(tempEditText, tempValue, true);
        }
        else if (tempValue.dt == Value.TYPE_ENUM)
        {
            view = linflater.inflate(R.layout.mode_edit_child_item_spinner, parent, false);
            Spinner tempSpinner = (Spinner) view.findViewById(R.id.spinner);
            elements.FillSpinner(tempSpinner, tempValue, xmlValue,context);
        }
        else if ( (tempValue.dt == Value.TYPE_STRING ) || (tempValue.dt == Value.TYPE_UNKNOWN ))
        {
            view = linflater.inflate(R.layout.mode_edit_child_item_string, parent, false);
            EditText tempEditText = (EditText) view.findViewById(R.id.param_value);
            elements.FillEditText(tempEditText, tempValue, false);
        }
        else
        {
            view = linflater.inflate(R.layout.mode_edit_child_item_unknown, parent, false);
        }
        return view;
    }


    /**
     * For programming parameters, child 0 builds the control row and ignore_flag skips the value
     * editor. Every other child is shifted down by one so that it indexes into values.
     */
    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        Log.d("ABC","EditModeAdapter getChildView "+groupPosition+" "+childPosition);
        View view = convertView;
        elements.semAcquire();
        Parametr tempParametr=element.getModeParametr(groupPosition);
        SubParametr tempSubParametr = element.getModeSubParametr(groupPosition);
        int ignore_flag=0;
        int xmlSubParamPosition;
        if(tempParametr.IsProgramming()==true)
        {
            if (childPosition==0)
            {
                // Stays 1 when xmlParam has no values.
                int levels_count=1;
                view = linflater.inflate(R.layout.mode_edit_child_item_plus_minus, parent, false);
                Button buttonMinus=(Button)view.findViewById(R.id.button_minus);
                buttonMinus.setOnClickListener(new Button.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The Parametr comes from the button's tag, so the listener acts on the
                        // row's most recent bind.
                        Parametr tempParametr = (Parametr) view.getTag();
                        SubParametr tempSubParametr =tempParametr.getModeSubParametr();
                        if ( tempSubParametr != null  )
                        {
                            // Each pass removes the last value only while more than one level
                            // remains. For example, with a level size of 3, 9 values become 6, and
                            // 4 values become 3.
                            int count = tempParametr.xmlParam.values.size();
                            for (int ii = 0; ii < count; ii++)
                            {
                                if (tempSubParametr.values.size()>tempParametr.xmlParam.values.size())
                                {
                                    tempSubParametr.values.remove(tempSubParametr.values.size() - 1);
                                }
                            }
                            // Set even when nothing was removed, so apply still sends this
                            // sub-parameter.
                            tempSubParametr.force_mod=1;
                        }
                        // Redraws the list, so the child count and the level label pick up the new
                        // size.
                        ModeEditAdapter.this.notifyDataSetChanged();
                    }
                });
                buttonMinus.setTag(tempParametr);
                Button buttonPlus=(Button)view.findViewById(R.id.button_plus);
                buttonPlus.setOnClickListener(new Button.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Parametr tempParametr = (Parametr) view.getTag();
                        SubParametr tempSubParametr =tempParametr.getModeSubParametr();
                        if ( tempSubParametr != null  )
                        {
                                // Appends one full level of "0"/"0" values. Fill_dt gives each new
                                // value a dt from its position in the level. For example, with a
                                // level size of 3, 6 values become 9.
                                int count = tempParametr.xmlParam.values.size();
                                for (int ii = 0; ii < count; ii++)
                                {
                                    Value tempValue = new Value();
                                    tempValue.value = "0";
                                    tempValue.newValue = "0";
                                    Elements.Fill_dt(tempParametr, tempValue, ii);
                                    tempSubParametr.values.add(tempValue);
                                }
                                tempSubParametr.force_mod=1;
                        }
                        ModeEditAdapter.this.notifyDataSetChanged();
                    }
                });
                buttonPlus.setTag(tempParametr);
                TextView tempTextView = (TextView) view.findViewById(R.id.param_name);
                if (tempParametr.xmlParam.values.size()!=0)
                {
                    // The level count is rounded up. For example, 7 values with a level size of 3
                    // give 7 / 3 = 2, and the remainder 1 raises it to 3.
                    levels_count=element.getModeSubParametrValuesCount(groupPosition) / tempParametr.xmlParam.values.size();
                    if(element.getModeSubParametrValuesCount(groupPosition) % tempParametr.xmlParam.values.size()>0)
                    {
                        levels_count++;
                    }
                }
                String ss=context.getString(R.string.program_levels)+"("+levels_count+")";
                tempTextView.setText(ss);
                ignore_flag=1;
            }
            else
            {
                // After the shift, child 1 maps to value 0.
                childPosition--;
            }
        }
        if ( ignore_flag == 0 )
        {
            Value tempValue=tempSubParametr.values.get(childPosition);
            // The position within the level picks both the label and the XMLValue. For example,
            // value index 5 with a level size of 3 uses XML position 2.
            xmlSubParamPosition=GetXMLSubParamPosition(tempParametr, childPosition);
            String ss = element.getParametrName(tempParametr, xmlSubParamPosition)+" ";
            // An empty xmlParam falls back to the unknown layout.
            if ( ( tempSubParametr.values.size()>0 ) && ( tempParametr.xmlParam.values.size() > 0 ) )
            {
                XMLValue xmlValue = tempParametr.xmlParam.values.get(xmlSubParamPosition);
                view = GetModeView(convertView, parent, tempValue, xmlValue);
            }
            else
            {
                view = linflater.inflate(R.layout.mode_edit_child_item_unknown, parent, false);
            }
            // Not every layout has param_name, so the label is set only when the view has one.
            if(view.findViewById(R.id.param_name) != null)
            {
                TextView paramName = (TextView) view.findViewById(R.id.param_name);
                paramName.setText(ss);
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
