/*
 * Holds one device element with its typed parameters and text info, and answers lookups over them.
 * Names come from info, and a referenced parameter's value can choose the entry. The mode, state
 * and session getters count only parameters of that kind and return the nth one. ClearConfig,
 * ClearMethod and RemoveAlarmParametr remove parameters from the list in place.
 */
package com.elvetia.pult;

import android.util.Log;

import java.util.ArrayList;

public class Element
{
    /**
     * Type codes stored in Type.
     */
    static int UNKNOWN_TYPE = 0;
    static int DETECTOR_TYPE = 1;
    static int AUXILIARY_TYPE = 2;

    String Name;
    String paramref;
    int Type;
    int Number;
    int Hash;

    /**
     * Display names; a parameter's value can choose the index into this list.
     */
    ArrayList<String> info = new ArrayList<>();
    ArrayList<Parametr> Parametrs = new ArrayList<>();

    String getName()
    {
        // With paramref set, the referenced parameter's first value picks the info entry: info
        // ["Pump","Fan"], value "1" and Number 3 give "Fan-3".
        if(paramref != null)
        {
            for (Parametr crParametr : Parametrs)
            {
                if (crParametr.Name.equals(paramref))
                {
                    if(crParametr.SubParametres.size() > 0)
                    {
                        SubParametr tempSubParametr = crParametr.SubParametres.get(0);

                        if(tempSubParametr.values.size() > 0)
                        {
                            Value tempValue = tempSubParametr.values.get(0);
                            if(tempValue != null)
                            {
                                int num = 0;
                                try
                                {
                                    // A value that is not a number leaves num at 0, so the first
                                    // info entry is used.
                                    num = Integer.parseInt(tempValue.value);
                                }
                                catch (NumberFormatException ex)
                                {
                                    Log.d("ABC", "getName NumberFormatException "+ex);
                                }
                                if (info.size() > num)
                                {
                                    return info.get(num)+"-"+Number;
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            if (info.size() > 0)
            {
                return info.get(0)+"-"+Number;
            }
        }

        // Reached when no info entry could be chosen, in either branch.
        return "NoName";
    }

    /**
     * xmlPosition selects which XML value description of the parameter to use; DiagAdapter passes
     * 0.
     */
    String getParametrName(Parametr t_Parametr, int xmlPosition)
    {
        if(t_Parametr.xmlParam.values.size() > xmlPosition)
        {
            XMLValue tempXMLValue = t_Parametr.xmlParam.values.get(xmlPosition);

            // A paramref makes the name depend on another parameter's current value, which indexes
            // the info list; an index past the end falls back to the first entry.
            if(tempXMLValue.paramref != null)
            {
                for (Parametr crParametr : Parametrs)
                {
                    if (crParametr.Name.equals(tempXMLValue.paramref))
                    {
                        Value tempValue = crParametr.getParamRefSubParametrValue();
                        if (tempValue != null)
                        {
                            int num = 0;
                            try
                            {
                                num = Integer.parseInt(tempValue.value);
                            }
                            catch (NumberFormatException ex)
                            {
                                Log.d("ABC", "getName NumberFormatException "+ex);
                            }
                            if (tempXMLValue.info.size() > num)
                            {
                                return tempXMLValue.info.get(num);
                            } else if (tempXMLValue.info.size() > 0)
                            {
                                return tempXMLValue.info.get(0);
                            }
                        }
                    }
                }
            }
            else
            {
                if (tempXMLValue.info.size() > 0)
                {
                    return tempXMLValue.info.get(0);
                }
            }
        }

        // The fallback name is the raw parameter name between underscores, e.g. "_temp_" for a
        // parameter named temp.
        Log.d("ABC", "getParametrName "+getName()+" "+t_Parametr.xmlParam.values.size()+" "+xmlPosition);

        return "_"+t_Parametr.Name+"_";
    }

    boolean IsState()
    {
        for (Parametr tempParametr : Parametrs)
        {
            if (tempParametr.IsState() == true)
            {
                return true;
            }
        }

        return false;
    }

    boolean IsConfig()
    {
        for (Parametr tempParametr : Parametrs)
        {
            if (tempParametr.IsConfig() == true)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes in place, and the index advances only when nothing was removed, because a removal
     * shifts the next element into the current slot. With [config, config, other], both configs
     * are removed and other is kept.
     */
    void ClearConfig()
    {
        int ii=0;
        while(ii < Parametrs.size())
        {
            if (Parametrs.get(ii).IsConfig() == true)
            {
                Parametrs.remove(ii);
            }
            else
            {
                ii++;
            }
        }
    }

    /**
     * Same in-place removal as ClearConfig, applied to mode parameters.
     */
    void ClearMethod()
    {
        int ii=0;
        while(ii < Parametrs.size())
        {
            if (Parametrs.get(ii).IsMode() == true)
            {
                Parametrs.remove(ii);
            }
            else
            {
                ii++;
            }
        }
    }

    /**
     * param_pos counts mode parameters only: in [mode, state, mode], position 1 returns the third
     * entry, and a position past the last one returns null.
     */
    Parametr getModeParametr(int param_pos)
    {
        int count=0;
        for (Parametr tempParametr : Parametrs)
        {
            if (tempParametr.IsMode() == true)
            {
                if (param_pos == count)
                {
                    return tempParametr;
                }
                count++;
            }
        }

        return null;
    }

    int getModeParametrsCount()
    {
        int count=0;
        for (Parametr tempParametr : Parametrs)
        {
            if (tempParametr.IsMode() == true)
            {
                count++;
            }
        }

        return count;
    }

    /**
     * pos must be below getModeParametrsCount, so that a mode parameter is found.
     */
    SubParametr getModeSubParametr(int pos)
    {
        Parametr tempParametr = getModeParametr(pos);
        return tempParametr.getModeSubParametr();
    }

    /**
     * Returns 0 when the mode parameter has no mode subparameter.
     */
    int getModeSubParametrValuesCount(int pos)
    {
        SubParametr tempSubParametr = getModeSubParametr(pos);
        if(tempSubParametr != null)
        {
            return tempSubParametr.values.size();
        }

        return 0;
    }

    Parametr getStateParametr(int param_pos)
    {
        int count=0;
        for (Parametr tempParametr : Parametrs)
        {
            if (tempParametr.IsState() == true)
            {
                if (param_pos == count)
                {
                    return tempParametr;
                }
                count++;
            }
        }

        return null;
    }

    int getStateParametrsCount()
    {
        int count=0;
        for (Parametr tempParametr : Parametrs)
        {
            if (tempParametr.IsState() == true)
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Uses the first parameter with the signal flag and returns its session subparameter, or null
     * when no parameter is flagged.
     */
    SubParametr getSParametr()
    {
        for (Parametr tempParametr : Parametrs)
        {
            if(tempParametr.signal == true)
            {
                return tempParametr.getSessionSubParametr();
            }
        }

        return null;
    }

    /**
     * pos must be below getStateParametrsCount, the same rule as for getModeSubParametr.
     */
    SubParametr getStateSubParametr(int pos)
    {
        Parametr tempParametr = getStateParametr(pos);
        return tempParametr.getStateSubParametr();
    }

    /**
     * Counts the parameters for which IsSession holds, so positions differ from those of the mode
     * and state getters.
     */
    Parametr getSignalParametr(int param_pos)
    {
        int count=0;
        for (Parametr tempParametr : Parametrs)
        {
            if (tempParametr.IsSession() == true)
            {
                if (param_pos == count)
                {
                    return tempParametr;
                }
                count++;
            }
        }

        return null;
    }

    /**
     * Removes the parameter only if it has exactly one subparameter, that subparameter is flagged
     * alarm, and its first value is "0"; any other parameter stays.
     */
    void RemoveAlarmParametr(Parametr t_Parametr)
    {
        if(t_Parametr.SubParametres.size() == 1)
        {
            SubParametr tempSubParametr = t_Parametr.SubParametres.get(0);
            if (tempSubParametr.alarm == true)
            {
                if(tempSubParametr.values.size() > 0)
                {
                    if(tempSubParametr.values.get(0).value.equals("0") == true)
                    {
                        Parametrs.remove(t_Parametr);
                    }
                }
            }
        }
    }
}
