/*
 * Shows the instruments that answer a network broadcast and keeps adding to the list while the
 * screen is open. onCreate clears the shared instrument list and the broadcast thread's answers,
 * then binds a ConnectionAdapter and asks the service thread to start checking for devices. It
 * also schedules RefreshTimerTask. Each tick copies the answers that arrived since the previous
 * tick into instruments, marking the one whose address matches the saved auto-connection address,
 * and redraws only when the answer count changed. The refresh button repeats the clearing and the
 * check, and onDestroy stops the timer and empties the answers.
 */
package com.elvetia.pult;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionActivity extends AppCompatActivity {

    /**
     * Timer thread that drives RefreshTimerTask; created in onCreate and cancelled in onDestroy.
     */
    private Timer mTimer;
    private RefreshTimerTask mTimerTask;

    GlobalVars globalVars;
    Instruments instruments;
    Button refreshButton;

    ImageView backToHome;

    Handler connHandler;
    ConnectionAdapter connAdapter;

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.i("ABC", "ConnectionActivity onDestroy");
        mTimer.cancel();
        mTimerTask.cancel();
        globalVars.broadcastThread.GetAnswers().clear();
    }

    /**
     * Runs on the Timer's background thread, so all its work is posted to the UI thread, where the
     * adapter's list may be changed and redrawn.
     */
    class RefreshTimerTask extends TimerTask
    {
        int counter=0;
        @Override
        public void run()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d("ABC", "ConnectionActivity::RefreshTimerTask");

                    // The instrument list is filled from the answers in the same order, so its
                    // size is the index of the first answer not yet copied.
                    int oldSize = instruments.instruments.size();

                    try
                    {
                        Log.d("ABC", "RefreshTimerTask run " + globalVars.broadcastThread.GetSocket() + " " + globalVars.broadcastThread.getState());
                    }
                    catch(Exception e)
                    {
                        Log.d("ABC", "CA exeption");
                        e.printStackTrace();
                    }

                    // Add the broadcast answers that arrived since the last tick
                    if(globalVars.broadcastThread.GetAnswers().size() > 0)
                    {
                        // Example: with 2 instruments and 4 answers, answers 2 and 3 are added;
                        // when no new answer arrived the range is empty.
                        for(int ii=oldSize; ii<globalVars.broadcastThread.GetAnswers().size(); ii++)
                        {
                            boolean flag = false;
                            if(instruments.autoConnectionAddress.equals(globalVars.broadcastThread.GetAnswers().get(ii).Address))
                            {
                                flag = true;
                            }
                            Instrument instrument = new Instrument(globalVars.broadcastThread.GetAnswers().get(ii).Desc, globalVars.broadcastThread.GetAnswers().get(ii).Address, flag);
                            instruments.instruments.add(instrument);
                        }
                    }

                    // OldAnswerCount lives on the broadcast thread, so it keeps the last drawn
                    // count across ticks; the list is redrawn only when the count differs.
                    if(globalVars.broadcastThread.OldAnswerCount != globalVars.broadcastThread.GetAnswers().size())
                    {
                        connAdapter.notifyDataSetChanged();
                        globalVars.broadcastThread.OldAnswerCount = globalVars.broadcastThread.GetAnswers().size();
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_connection);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.connection);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The Application object holds the state shared with the adapter and the network threads.
        globalVars = (GlobalVars) getApplication();
        instruments = globalVars.instruments;

        // Both lists start empty together, so the copying in RefreshTimerTask lines up answer and
        // instrument indexes from zero.
        instruments.instruments.clear();
        globalVars.broadcastThread.ClearAnswers();

        connAdapter = new ConnectionAdapter(this, instruments, globalVars);
        ListView list = (ListView)findViewById(R.id.list_view);
        list.setAdapter(connAdapter);

        try
        {
            globalVars.serviceThread.StartCheckingDevices();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // A new activity instance always has mTimer null here; the first run comes after 1000 ms,
        // then one every 500 ms.
        if(mTimer ==null)
        {
            mTimer = new Timer();
            mTimerTask = new RefreshTimerTask();
            mTimer.schedule(mTimerTask, 1000, 500);
        }

        refreshButton = (Button) findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing both lists together keeps their indexes aligned before the new check
                // fills the answers again.
                instruments.instruments.clear();
                globalVars.broadcastThread.ClearAnswers();
                connAdapter.notifyDataSetChanged();
                try
                {
                    if(globalVars.broadcastThread != null)
                    {
                        globalVars.serviceThread.StartCheckingDevices();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
}
