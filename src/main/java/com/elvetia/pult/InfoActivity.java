/*
 * Screen that shows instrument info parameters in an expandable list backed by InfoAdapter.
 * onCreate stores a Handler in globalVars.infoHandler, and every message it gets drains the
 * pending CompCadr queue through a TextParser, which updates the shared model the adapter reads.
 * onResume makes this screen the target of GlobalVars.send_message; onPause drains once more and
 * then switches the target to actOther.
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

public class InfoActivity extends AppCompatActivity {

    GlobalVars globalVars;
    InfoAdapter infoAdapter;
    TextParser textParser;

    Handler infoHandler;

    protected	void	onCreate(Bundle	savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.info);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.d("ABC", "InfoActivity onCreate");

        globalVars = (GlobalVars)getApplication();

        ExpandableListView list = (ExpandableListView) this.findViewById(R.id.list_view);
        textParser = new TextParser(globalVars);

        infoAdapter = new InfoAdapter(this, globalVars);
        list.setAdapter(infoAdapter);

        // The message content is ignored; any message just triggers a drain and a redraw.
        infoHandler = new Handler() {
            public void handleMessage(Message msg)
            {
                ParseAndRefresh();
            }
        };
        globalVars.infoHandler = infoHandler;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that nothing is sent to the Handler of a destroyed activity.
        globalVars.infoHandler = null;
        Log.d("ABC", "InfoActivity onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ABC", "InfoActivity onResume");
        globalVars.currActcode = GlobalVars.actInfo;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drains the queue before giving up currActcode, so items already waiting are still
        // parsed.
        ParseAndRefresh();
        Log.d("ABC", "InfoActivity onResume");
        globalVars.currActcode = GlobalVars.actOther;
    }

    /**
     * Holds textCadrsSem across the whole loop and the clear, so the queue is not changed while it
     * is iterated and is emptied of exactly what was parsed. The log line reads Body[0], so each
     * queued item must have a non-empty Body. One ParserAnswer instance is reused for every item.
     */
    void ParseAndRefresh()
    {
        ParserAnswer parserAnswer = new ParserAnswer();

        globalVars.textCadrsSemAcquire();
        for(CompCadr compCadr: globalVars.tempCadrs)
        {
            Log.d("ABC", "InfoActivity ParseAndRefresh " + (int) compCadr.Body[0] + " " + compCadr.Length);
            textParser.parse(compCadr, parserAnswer);
            infoAdapter.notifyDataSetChanged();
        }
        globalVars.tempCadrs.clear();
        globalVars.textCadrsSemRelease();

    }
}
