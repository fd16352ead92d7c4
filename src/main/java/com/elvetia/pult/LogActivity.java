/*
 * Screen that lists logged parameter events through LogAdapter. onCreate stores a Handler in
 * globalVars.logHandler; each message to it drains the pending CompCadr queue through a
 * TextParser, which adds to the shared log the adapter reads. onResume makes this screen the
 * target of GlobalVars.send_message, and onPause drains once more before setting actOther. The
 * clear button empties the shared log.
 */
package com.elvetia.pult;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

public class LogActivity extends AppCompatActivity {

    GlobalVars globalVars;
    LogAdapter logAdapter;
    TextParser textParser;

    Handler logHandler;

    protected	void	onCreate(Bundle	savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_log);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.log);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        globalVars = (GlobalVars)getApplication();

        ListView list = (ListView) this.findViewById(R.id.list_view);
        textParser = new TextParser(globalVars);

        logAdapter = new LogAdapter(this, globalVars.elements);
        list.setAdapter(logAdapter);

        // Any message triggers a drain, whatever its content.
        logHandler = new Handler() {
            public void handleMessage(Message msg)
            {
                ParseAndRefresh();
            }
        };
        globalVars.logHandler = logHandler;

        Button clear_button = (Button) findViewById(R.id.clear_button);
        // Clears the shared log while holding textCadrsSem, so no drain can add entries between
        // the clear and the redraw.
        clear_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                globalVars.textCadrsSemAcquire();
                globalVars.elements.log.clear();
                logAdapter.notifyDataSetChanged();
                globalVars.textCadrsSemRelease();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that messages stop going to a destroyed activity.
        globalVars.logHandler = null;
        Log.d("ABC", "LogActivity onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ABC", "LogActivity onResume");
        globalVars.currActcode = GlobalVars.actLog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drains before setting actOther, so items already waiting are shown in the log.
        ParseAndRefresh();
        Log.d("ABC", "LogActivity onResume");
        globalVars.currActcode = GlobalVars.actOther;
    }

    /**
     * Parses and removes every queued item under textCadrsSem and notifies the adapter after each
     * one. The log line reads Body[0], so queued items must have a non-empty Body.
     */
    void ParseAndRefresh()
    {
        ParserAnswer parserAnswer = new ParserAnswer();

        globalVars.textCadrsSemAcquire();
        for(CompCadr compCadr: globalVars.tempCadrs)
        {
            Log.d("ABC", "LogActivity ParseAndRefresh " + (int) compCadr.Body[0] + " " + compCadr.Length);
            textParser.parse(compCadr, parserAnswer);
            logAdapter.notifyDataSetChanged();
        }
        globalVars.tempCadrs.clear();
        globalVars.textCadrsSemRelease();

    }
}
