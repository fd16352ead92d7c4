/*
 * Shows the diagnostic tree and refreshes it when new frames arrive. onCreate builds a TextParser
 * and a DiagAdapter and publishes a Handler in globalVars.diagHandler. Each message runs
 * ParseAndRefresh, which parses every frame queued in globalVars.tempCadrs and then empties the
 * queue. currActcode tells other code whether this screen is in front.
 */
package com.elvetia.pult;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;

public class DiagnosticActivity extends AppCompatActivity
{
    GlobalVars globalVars;

    DiagAdapter diagAdapter;
    TextParser textParser;

    Handler diagHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_diagnostic);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.diagnostic);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.d("ABC", "DiagnosticActivity onCreate");

        globalVars = (GlobalVars) getApplication();

        ExpandableListView list = (ExpandableListView)findViewById(R.id.list_view);

        textParser = new TextParser(globalVars);

        diagAdapter = new DiagAdapter(this, globalVars);
        list.setAdapter(diagAdapter);

        // Created on the UI thread, so handleMessage runs there and may update the list directly.
        diagHandler = new Handler()
        {
            @Override
            public void handleMessage (Message msg)
            {
                ParseAndRefresh();
            }
        };

        globalVars.diagHandler = diagHandler;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unpublishing the handler keeps messages from reaching this destroyed activity.
        globalVars.diagHandler = null;

        Log.d("ABC", "DiagnosticActivity onDestroy");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("ABC", "DiagnosticActivity onResume");

        globalVars.currActcode = GlobalVars.actDiag;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Frames queued before leaving are parsed now, so none wait for the next message.
        ParseAndRefresh();

        Log.d("ABC", "DiagnosticActivity onResume");

        globalVars.currActcode = GlobalVars.actOther;
    }

    void ParseAndRefresh()
    {
        ParserAnswer answer = new ParserAnswer();

        // The lock is held over both parsing and clearing, so for any code taking the same lock,
        // frames are cleared only after this pass parsed them.
        globalVars.textCadrsSemAcquire();
        for (CompCadr crCompCadr : globalVars.tempCadrs)
        {
            Log.d("ABC","DiagnosticActivity ParseAndRefresh "+(int) crCompCadr.Body[0]+" "+crCompCadr.Length);

            // One ParserAnswer instance is reused for all frames of a pass.
            textParser.parse(crCompCadr, answer);
            diagAdapter.notifyDataSetChanged();
        }

        globalVars.tempCadrs.clear();
        globalVars.textCadrsSemRelease();
    }
}
