/*
 * Application object that holds the state shared by every screen: the connection threads and
 * socket, the parsed Elements model, the instrument list, the persisted settings and one Handler
 * per screen. Each screen stores its Handler here when it is created and clears it when destroyed,
 * and sets currActcode on resume and pause, so send_message delivers a code only to the screen in
 * front. CompCadr items wait in tempCadrs, and screens drain them while holding textCadrsSem.
 * Settings go to and from a private SharedPreferences file, and the constructor installs a crash
 * handler that schedules the pending intent and exits.
 */
package com.elvetia.pult;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class GlobalVars extends Application {

    public static final String APP_PREFERENCES = "MainSettings";
    public static final String APP_PREFERENCES_IPADRESS = "IPAdress";
    public static final String APP_PREFERENCES_TABLET_MODE = "TabletMode";
    public static final String APP_PREFERENCES_FONTSIZE = "FontSize";

    /**
     * When true, every acquire and release of textCadrsSem is written to the debug log.
     */
    public static boolean debug_textCadrsSem = false;

    public static int IPPPort = 2010;
    public static int UDPPort = 2011;
    /**
     * Where the discovery request goes. Tests and the start command point it at loopback.
     */
    public static String BroadcastAddress = "255.255.255.255";

    /**
     * Screen codes stored in currActcode and compared in send_message; actOther matches no branch
     * there, so messages are dropped while no such screen is in front.
     */
    public static int actState = 0;
    public static int actConfig = 1;
    public static int actMode = 2;
    public static int actDiag = 4;
    public static int actInfo = 5;
    public static int actLog = 6;
    public static int actConfigEdit = 7;
    public static int actModeEdit = 8;
    public static int actOther = 10;

    public static int MESSAGE_PARSE = 0;
    public static int MESSAGE_CONNECTION_LOST = 1;
    public static int MESSAGE_CHARGING_OFF = 2;

    public static int LANG_RUS = 0;
    public static int LANG_ENG = 1;

    String IPAddress;

    Handler stateHandler;
    Handler configHandler;
    Handler modeHandler;
    Handler confEditHandler;
    Handler modeEditHandler;
    Handler diagHandler;
    Handler infoHandler;
    Handler logHandler;

    /**
     * Starts at actState, so before any screen resumes, send_message targets stateHandler.
     */
    int currActcode = actState;

    public boolean ChargingStatus = true;

    SharedPreferences settings;

    ArrayList<CompCadr> tempCadrs = new ArrayList<CompCadr>();
    /**
     * A single permit makes this a mutual-exclusion lock around tempCadrs; LogActivity also holds
     * it while clearing the element log.
     */
    Semaphore textCadrsSem = new Semaphore(1);

    BroadcastReadThread broadcastThread = null;
    ServiceThread serviceThread = null;
    ClientThread clientThread = null;
    Socket clientSocket = null;

    boolean shutdown = false;

    boolean tabletMode = false;
    int fontSize = 0;

    Element savedElement = null;
    Parametr savedParametr = null;

    /**
     * Returns false when no socket has been created yet or the socket reports it is not connected.
     */
    boolean isConnectionExist()
    {
        if (clientSocket == null)
            return false;
        if (!clientSocket.isConnected())
            return false;
        return true;
    }

    /**
     * If the wait is interrupted, the exception is only logged and the method returns without
     * having taken the permit.
     */
    void textCadrsSemAcquire()
    {
        try
        {
            textCadrsSem.acquire();
        }
        catch (InterruptedException ex)
        {
            Log.d("ABC", "InterruptedException = " + ex);
        }
        if (debug_textCadrsSem)
            Log.d("ABC","semAcquire");
    }

    void textCadrsSemRelease()
    {
        if (debug_textCadrsSem)
            Log.d("ABC","semRelease");
        textCadrsSem.release();
    }

    Elements elements = new Elements();

    /**
     * Every handler in this list gets an empty message from refreshAdapters; send_message does not
     * use it.
     */
    ArrayList<Handler> handlers = new ArrayList<Handler>();

    UsbManager manager = null;
    boolean checkUsb = false;

    /**
     * Each handler receives a fresh message with default fields, so a receiver can only treat it
     * as a plain "refresh" signal.
     */
    void refreshAdapters ()
    {
        for(Handler handler : handlers)
        {
            Message newMessage = handler.obtainMessage();
            handler.sendMessage(newMessage);
        }
    }

    /**
     * A new Message is built on each call because one Message instance can be queued only once.
     * The code is routed by currActcode: for example, while LogActivity is resumed, currActcode is
     * actLog and logHandler receives a message whose what is acode. If the matching handler is
     * null, or the code is actOther, nothing is sent.
     */
    public void send_message(int acode) {

        Message newMessage = new Message();
        newMessage.what = acode;

        if (currActcode == actState) {
            if (stateHandler != null)
                stateHandler.sendMessage(newMessage);
        } else if (currActcode == actConfig) {
            if (configHandler != null)
                configHandler.sendMessage(newMessage);
        } else if (currActcode == actConfigEdit) {
            if (confEditHandler != null)
                confEditHandler.sendMessage(newMessage);
        } else if (currActcode == actMode) {
            if (modeHandler != null)
                modeHandler.sendMessage(newMessage);
        } else if (currActcode == actDiag) {
            if (diagHandler != null)
                diagHandler.sendMessage(newMessage);
        } else if (currActcode == actInfo) {
            if (infoHandler != null)
                infoHandler.sendMessage(newMessage);
        } else if (currActcode == actLog) {
            if (logHandler != null)
                logHandler.sendMessage(newMessage);
        } else if (currActcode == actModeEdit) {
            if (modeEditHandler != null)
                modeEditHandler.sendMessage(newMessage);
        }
    }

    /**
     * Missing keys fall back to an empty address, tablet mode off and font size 0, which
     * SetTextApperance shows as the large style.
     */
    void ReadSettings()
    {
        settings = getSharedPreferences(GlobalVars.APP_PREFERENCES, Context.MODE_PRIVATE);
        instruments.autoConnectionAddress =  settings.getString(GlobalVars.APP_PREFERENCES_IPADRESS, "");
        tabletMode =  settings.getBoolean(GlobalVars.APP_PREFERENCES_TABLET_MODE, false);
        fontSize = settings.getInt(GlobalVars.APP_PREFERENCES_FONTSIZE, 0);
    }

    /**
     * Opens the preferences on demand in case ReadSettings has not run yet; apply() writes in the
     * background, so the call returns before the data reaches disk.
     */
    void SaveSettings()
    {
        if (settings == null)
            settings = getSharedPreferences(GlobalVars.APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(GlobalVars.APP_PREFERENCES_IPADRESS, instruments.autoConnectionAddress);
        editor.putBoolean(GlobalVars.APP_PREFERENCES_TABLET_MODE, tabletMode);
        editor.putInt(GlobalVars.APP_PREFERENCES_FONTSIZE, fontSize);
        editor.apply();
    }

    /**
     * Writes only the auto-connection address and leaves the other keys unchanged.
     */
    void SaveAutoConnection()
    {
        if (settings == null)
            settings = getSharedPreferences(GlobalVars.APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(GlobalVars.APP_PREFERENCES_IPADRESS, instruments.autoConnectionAddress);
        editor.apply();
    }

    /**
     * Writes only the tablet-mode flag.
     */
    void SaveTabletMode()
    {
        if (settings == null)
            settings = getSharedPreferences(GlobalVars.APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(GlobalVars.APP_PREFERENCES_TABLET_MODE, tabletMode);
        editor.apply();
    }

    /**
     * Writes only the font-size code.
     */
    void SaveFontSize()
    {
        if (settings == null)
            settings = getSharedPreferences(GlobalVars.APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(GlobalVars.APP_PREFERENCES_FONTSIZE, fontSize);
        editor.apply();
    }

    Instruments instruments = new Instruments();
    ParamInfo paramInfo = null;


// Exceptions

    PendingIntent intent;

    /**
     * On any uncaught exception, this sets an RTC alarm that fires intent 2000 ms from now and
     * then ends the process with status 2, so intent must be assigned before a crash for the alarm
     * to have a target.
     */
    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler =
            new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable ex) {

                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, intent);
                    System.exit(2);

                    defaultUEH.uncaughtException(thread, ex);
                }
            };
    private Thread.UncaughtExceptionHandler defaultUEH;

    /**
     * The previous default handler is saved before it is replaced, so the crash handler can reach
     * it.
     */
    public GlobalVars()
    {
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
         /**
                                       * Setup the uncaught exception handler
                                       * to be the custom one.
                                       */
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
    }

    /**
     * Maps the fontSize code to a platform text style (0 to Large, 1 to Medium, any other value to
     * Small), then forces black text, because setting the appearance would otherwise also change
     * the colour.
     */
    void SetTextApperance (Context context, TextView view)
    {
        int textappearance = 0;
        if (fontSize == 0)
        {
            textappearance = android.R.style.TextAppearance_Large;
        }
        else
        if (fontSize == 1)
        {
            textappearance = android.R.style.TextAppearance_Medium;
        }
        else
        {
            textappearance = android.R.style.TextAppearance_Small;
        }
        view.setTextAppearance(this, textappearance);
        view.setTextColor(getResources().getColor(R.color.black));
    }

}
