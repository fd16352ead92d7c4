/*
 * Edits the mode parameters of one element, chosen by the "name" and "number" extras, in an
 * ExpandableListView backed by ModeEditAdapter. A horizontal fling moves to the next or previous
 * mode element: it rebinds the same adapter to that element and updates the title. As in
 * ModeActivity, a Handler is published in globalVars.modeEditHandler, and any message drains
 * globalVars.tempCadrs through TextParser and refreshes the list. currActcode is actModeEdit while
 * the screen is resumed.
 */
package com.elvetia.pult;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;

public class ModeEditActivity extends AppCompatActivity
{
    GlobalVars globalVars;
    ExpandableListView list;
    TextParser textParser;
    Elements elements;
    Element element;
    Handler modeEditHandler;
    ModeEditAdapter editModeAdapter;

    /**
     * A fling counts as a swipe only when it travels more than 120 pixels horizontally and moves
     * faster than 200 pixels per second along x.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * The title becomes the mode string, a dot, then the element name. A null element leaves the
     * title as it is.
     */
    void SetTitle()
    {
        if(element!=null)
        {
            getSupportActionBar().setTitle(getString(R.string.mode) + "." + element.getName());
        }
    }

    /**
     * Setting the adapter again makes the list rebuild every group for the newly chosen element,
     * rather than only refreshing the rows it already shows.
     */
    void ToPrevElement()
    {
        element=elements.getPrevModeElement(element);
        SetTitle();
        editModeAdapter.element=element;
        list.setAdapter(editModeAdapter);
        editModeAdapter.notifyDataSetChanged();
    }

    void ToNextElement()
    {
        element=elements.getNextModeElement(element);
        SetTitle();
        editModeAdapter.element=element;
        list.setAdapter(editModeAdapter);
        editModeAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String elementName;
        int elementNumber;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mode_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        globalVars=(GlobalVars )getApplication();
        Intent intent =getIntent();
        elementName=intent.getStringExtra("name");
        // The number defaults to 1 when the intent has no "number" extra.
        elementNumber=intent.getIntExtra("number",1);
        elements=globalVars.elements;
        textParser=new TextParser(globalVars);
        modeEditHandler=new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                ParseAndRefresh();
            }
        };
        globalVars.modeEditHandler=modeEditHandler;
        // The lookup and the title update run under the elements semaphore.
        elements.semAcquire();
        element=elements.getElement(elementName,elementNumber);
        SetTitle();
        elements.semRelease();
        list = (ExpandableListView) findViewById (R.id.list_view);
        editModeAdapter=new ModeEditAdapter(this,globalVars.elements,element);
        list.setAdapter(editModeAdapter);
        // onTouch returns false, so the detector only watches the events and the list still
        // scrolls and expands as usual.
        list.setOnTouchListener(new View.OnTouchListener()
        {
            private GestureDetector gestureDetector = new GestureDetector(ModeEditActivity.this, new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                {
                    // Example: a fling from x 400 to x 250 at -900 pixels per second travels 150 >
                    // 120 leftwards at speed 900 > 200, so it goes to the next element. The mirror
                    // case goes to the previous element. Every branch returns false.
                    if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                    {
                        ToNextElement();
                        return false;
                    }
                    else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                    {
                        ToPrevElement();
                        return false;
                    }
                    return false;
                }
            });
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Other code sees null from here on and stops messaging this screen.
        globalVars.modeEditHandler=null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("ABC","ModeEditActivity onResume");
        globalVars.currActcode=GlobalVars.actModeEdit;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Parses whatever is still queued before currActcode switches to actOther.
        ParseAndRefresh();
        Log.d("ABC","ModegEditActivity onResume");
        globalVars.currActcode=GlobalVars.actOther;
    }

    /**
     * Unlike ModeActivity, this notifies the adapter once, after all queued cadrs have been
     * parsed. It then clears the queue while still holding the text cadr semaphore.
     */
    void ParseAndRefresh()
    {
        ParserAnswer answer=new ParserAnswer();
        globalVars.textCadrsSemAcquire();
        Log.d("ABC","ModeEditActivity ParseAndRefresh");
        for (CompCadr crCompCadr : globalVars.tempCadrs)
        {
            textParser.parse(crCompCadr, answer);
        }
        editModeAdapter.notifyDataSetChanged();
        globalVars.tempCadrs.clear();
        globalVars.textCadrsSemRelease();
    }

}
