/*
 * Shows the elements that carry mode parameters and lets the user load, save and apply a stored
 * method. onCreate publishes a Handler in the shared GlobalVars, and any message sent to it drains
 * globalVars.tempCadrs through TextParser and refreshes the list. The apply button marks changed
 * mode sub-parameters for sending and raises req_run_method, both under the elements semaphore,
 * and then opens MainActivity. Load and save queue a command on the shared Elements through
 * AddCommand, with either the chosen index or the typed name. currActcode is actMode while the
 * screen is resumed and actOther after onPause.
 */
package com.elvetia.pult;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

public class ModeActivity extends AppCompatActivity
{
    GlobalVars globalVars;
    /**
     * Created in onCreate with no Looper argument, so it runs ParseAndRefresh on the main thread.
     * It is reachable as globalVars.modeHandler until onDestroy sets that field to null.
     */
    Handler modeHandler;
    TextParser textParser;
    ModeAdapter modeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView. The Toolbar set up below takes the place of the window
        // title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mode);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.mode);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The display stays on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The application object must be a GlobalVars, otherwise the cast throws
        // ClassCastException.
        globalVars=(GlobalVars )getApplication();
        ListView list = (ListView) findViewById (R.id.list_view);
        textParser=new TextParser(globalVars);
        modeAdapter=new ModeAdapter(this,globalVars);
        list.setAdapter(modeAdapter);
        // The content of the message is ignored; any message means that new cadrs may be waiting
        // in tempCadrs.
        modeHandler=new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                ParseAndRefresh();
            }
        };
        globalVars.modeHandler=modeHandler;
        Button load_button=(Button) findViewById(R.id.load_button);
        load_button.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowLoadDialog();
            }
        });
        Button apply_button=(Button) findViewById(R.id.apply_button);
        apply_button.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The marking pass and the req_run_method write both sit between semAcquire and
                // semRelease, the same pair that other readers of elements use.
                globalVars.elements.semAcquire();
                for(Element tempElement : globalVars.elements.array)
                {
                    for(Parametr tempParametr : tempElement.Parametrs)
                    {
                        if(tempParametr.IsMode()==true)
                        {
                            for(SubParametr  tempSubParametr  : tempParametr.SubParametres)
                            {
                                // fl_mod becomes 1 as soon as one value's value differs from its
                                // newValue, or when force_mod is 1, which the plus and minus
                                // buttons in ModeEditAdapter set. For example, values "5"/"5" and
                                // "3"/"4" mark the sub-parameter at the second value. A
                                // sub-parameter with no values is never marked, because force_mod
                                // is only tested inside the loop.
                                byte fl_mod=0;
                                for(Value tempValue : tempSubParametr.values)
                                {
                                    // value must be non-null here, because equals is called on it.
                                    if (  (tempValue.value.equals(tempValue.newValue)==false) || (tempSubParametr.force_mod==1 )      )
                                    {
                                        fl_mod=1;
                                        break;
                                    }
                                }
                                if( fl_mod==1 )
                                {
                                    // send_start is only ever set to 1 here. A sub-parameter with
                                    // no change keeps whatever flag it already had.
                                    tempSubParametr.send_start=1;
                                }
                            }
                        }
                    }
                }
                // This is raised after every changed mode sub-parameter has been marked, still
                // inside the same semaphore section.
                globalVars.elements.req_run_method=1;
                globalVars.elements.semRelease();
                // MainActivity is started only after the semaphore has been released.
                Intent intent = new Intent(ModeActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        Button save_button=(Button) findViewById(R.id.save_button);
        save_button.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowSaveDialog();
            }
        });
    }

    /**
     * Opens a dialog with a free text field. Any non-empty input, even blanks alone, is queued as
     * COMMAND_SAVE_METHOD with that text as the argument. Empty input, or the cancel button,
     * queues nothing.
     */
    void ShowSaveDialog()
    {
        AlertDialog.Builder savedialog = new AlertDialog.Builder(this);
        final EditText editText = new EditText(this);
        savedialog.setTitle(getString(R.string.save_method));
        savedialog.setView(editText);
        savedialog.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String inputText=editText.getText().toString();
                if (inputText.length()>0)
                {
                    globalVars.elements.AddCommand(Elements.COMMAND_SAVE_METHOD,inputText);
                }
            }
        });
        savedialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        savedialog.show();
    }

    /**
     * Fills a spinner with the strings of sub-parameter "#" of parameter "LM" in element "N"
     * number 1. If any of these lookups returns null, the spinner gets no adapter, and its
     * selected position is then AdapterView.INVALID_POSITION (-1). The load button sends that
     * position as a decimal string; for example, the third entry sends "2".
     */
    void ShowLoadDialog()
    {
        AlertDialog.Builder loaddialog = new AlertDialog.Builder(this);
        final Spinner spinner = new Spinner(this);
        Element tempElement=globalVars.elements.findElement("N",1);
        if(tempElement!=null)
        {
            Parametr tempParametr=globalVars.elements.findParametr(tempElement,"LM");
            if(tempParametr!=null)
            {
                SubParametr tempSubParametr=globalVars.elements.findSubParametr(tempParametr,"#");
                if(tempSubParametr!=null)
                {
                    // The strings are copied into an array when the dialog opens, so changes made
                    // later do not show in a dialog that is already open.
                    int count=tempSubParametr.values.size();
                    String [] values=new String[count];
                    for(int ii=0;ii<count;ii++)
                    {
                        values[ii]=tempSubParametr.values.get(ii).value;
                    }
                    ArrayAdapter<String> arrayAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,values);
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(arrayAdapter);
                    spinner.setSelection(0);
                }
            }
        }
        loaddialog.setTitle(getString(R.string.load_method));
        loaddialog.setView(spinner);
        loaddialog.setPositiveButton(getString(R.string.load), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                int selItem=spinner.getSelectedItemPosition();
                String ss=Integer.toString(selItem);
                globalVars.elements.AddCommand(Elements.COMMAND_LOAD_METHOD,ss);
            }
        });
        loaddialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        loaddialog.show();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // After this, other code sees a null modeHandler and can no longer message this destroyed
        // screen.
        globalVars.modeHandler=null;
        Log.d("ABC","ModeActivity onDestroy");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("ABC","ModeActivity onResume");
        // Marks this screen as the current one in the shared state.
        globalVars.currActcode=GlobalVars.actMode;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Drains any cadrs still queued before currActcode leaves actMode.
        ParseAndRefresh();
        Log.d("ABC","ModeActivity onResume");
        globalVars.currActcode=GlobalVars.actOther;
    }

    /**
     * Holds the text cadr semaphore while it parses each queued CompCadr into one shared
     * ParserAnswer, notifying the adapter after each one. It clears the list before releasing the
     * semaphore, so this screen parses each cadr only once.
     */
    void ParseAndRefresh()
    {
        ParserAnswer answer=new ParserAnswer();
        globalVars.textCadrsSemAcquire();
        for (CompCadr crCompCadr : globalVars.tempCadrs)
        {
            // Body needs at least one byte for this log line.
            Log.d("ABC","ModeActivity ParseAndRefresh "+(int)crCompCadr.Body[0]+" "+crCompCadr.Length);
            textParser.parse(crCompCadr, answer);
            modeAdapter.notifyDataSetChanged();
        }
        globalVars.tempCadrs.clear();
        globalVars.textCadrsSemRelease();
    }

}
