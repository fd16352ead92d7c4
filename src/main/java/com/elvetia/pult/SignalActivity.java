/*
 * Shows a live line chart of one signal chosen with two spinners: a device, then one of its signal
 * parameters, both read from globalVars.elements under its semaphore. A Timer ticks every 500 ms
 * and switches to the UI thread to run RefreshChart. RefreshChart appends the samples that arrived
 * since the last tick, thins them and caps the series at 1000 points; the axes are then re-fitted
 * while autoSize is on. Changing either spinner clears the series and resets currCounter. The
 * selection is written back to globalVars.savedElement and savedParametr, which onCreate uses to
 * preselect the same signal next time.
 */
package com.elvetia.pult;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class SignalActivity extends AppCompatActivity {
    private GraphicalView mChart;

    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();

    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

    private XYSeries mCurrentSeries;

    private XYSeriesRenderer mCurrentRenderer;

    private Timer mTimer;
    private SignalTimerTask mTimerTask;

    GlobalVars globalVars;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("ABC", "SignalActivity onCreate");

        // The window feature has to be requested before setContentView; the layout's toolbar then
        // serves as the action bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signal);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.signal);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        globalVars = (GlobalVars) getApplication();

        if (mTimer == null) {
            // RefreshChart uses mChart and mCurrentSeries, which are created further down in
            // onCreate; the first tick arrives after 1000 ms, then one every 500 ms.
            mTimer = new Timer();
            mTimerTask = new SignalTimerTask();
            mTimer.schedule(mTimerTask, 1000, 500); //задержка старта, период
        }

        if (globalVars.elements != null) Log.d("ABC", "SignalActivity != null");
        // The element collection stays locked while both spinners are filled and is released once
        // the parameter spinner has its listener.
        globalVars.elements.semAcquire();
        Log.d("ABC", "SignalActivity onCreate semAcquire");


        // Получаем "ссылки" на Спиннеры
        Spinner spinner;
        Spinner spinner2;

        Element currElement;

        int currElementNumber = 0;
        int currParametrNumber = 0;
        ArrayAdapter<String> adapter;
        String[] values;

        if (globalVars.savedElement != null) Log.d("ABC", "SignalActivity onCreate savedElement " + globalVars.savedElement.Name);

        // With no elements the device spinner gets no adapter, and the parameter spinner is then
        // built for signal element 0.
        if (globalVars.elements.array.size() > 0) {
            spinner = (Spinner) findViewById(R.id.device);

            int count = globalVars.elements.getSignalElementsCount();
            values = new String[count];
            for (int ii = 0; ii < count; ++ii) {
                values[ii] = globalVars.elements.getSignalElement(ii).getName();
                // Finds the saved device by object identity; if it is not among the signal
                // elements, index 0 stays selected.
                if (globalVars.elements.getSignalElement(ii) == globalVars.savedElement) currElementNumber = ii;
            }
            // Создаем адаптер
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
            // Вызываем адаптер
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // The spinner fires onItemSelected for its initial selection, and this flag lets that
            // first call skip rebuilding the parameter spinner. That spinner is filled below with
            // the saved parameter preselected.
            first_call = true;
            Log.d("ABC", "SignalActivity onCreate currElementNumber " + currElementNumber);
            if (currElementNumber < spinner.getAdapter().getCount())
                spinner.setSelection(currElementNumber);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    Log.d("ABC", "SignalActivity onItemSelected " + position);
                    // Only a real user change of device reloads the parameter list; the new
                    // adapter's first item becomes the selected parameter.
                    if (!first_call) {
                        Element currElement = globalVars.elements.getSignalElement(position);

                        Spinner spinner2 = (Spinner) findViewById(R.id.parametr);
                        int count = globalVars.elements.getSignalParametrsCount(currElement);
                        String[] values = new String[count];
                        for (int ii = 0; ii < count; ++ii) {
                            values[ii] = currElement.getParametrName(currElement.getSignalParametr(ii), 0);
                        }
                        // Создаем адаптер
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(SignalActivity.this,
                                android.R.layout.simple_spinner_item, values);
                        // Вызываем адаптер
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner2.setAdapter(adapter);
                    } else first_call = false;

                    // Runs on every device selection, including the first one, so the title and an
                    // empty series always match the current choice.
                    SetChartTitleName();
                    //Очистка графика
                    mCurrentSeries.clear();
                    // With currCounter at 0, the next RefreshChart treats every count the
                    // sub-parameter has seen as new. It replots whatever history session_values
                    // still holds.
                    currCounter = 0;

                    if (mRenderer != null) {
                        RefreshChart();
                        SetMinMax();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }

        Log.d("ABC", "SignalActivity onCreate Spinner");
        spinner2 = (Spinner) findViewById(R.id.parametr);

        // A null element, for example when there are no signal elements, leaves the parameter
        // spinner empty and without a listener.
        currElement = globalVars.elements.getSignalElement(currElementNumber);
        if (currElement != null) {
            int count = globalVars.elements.getSignalParametrsCount(currElement);
            values = new String[count];
            for (int ii = 0; ii < count; ++ii) {
                values[ii] = currElement.getParametrName(currElement.getSignalParametr(ii), 0);
                // Restores the previously viewed parameter by identity; otherwise the first
                // parameter is selected.
                if (currElement.getSignalParametr(ii) == globalVars.savedParametr)
                    currParametrNumber = ii;
            }
            // Создаем адаптер
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
            // Вызываем адаптер
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner2.setAdapter(adapter);

            Log.d("ABC", "SignalActivity onCreate currParametrNumber " + currParametrNumber + " " + spinner2.getAdapter().getCount());
            if (currParametrNumber < spinner2.getAdapter().getCount())
                spinner2.setSelection(currParametrNumber);
            Log.d("ABC", "SignalActivity onCreate currParametrNumber " + currParametrNumber + " " + spinner2.getSelectedItemPosition());

            spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    SetChartTitleName();

                    //Очистка графика
                    mCurrentSeries.clear();
                    currCounter = 0;

                    if (mRenderer != null) {
                        RefreshChart();
                        SetMinMax();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }
        globalVars.elements.semRelease();

        Log.d("ABC", "SignalActivity onCreate middle");
        LinearLayout layout = (LinearLayout) findViewById(R.id.signal);
        // A fresh activity instance always has a null mChart, so the chart is built and added to
        // the layout here.
        if (mChart == null) {
            initChart();
            addSampleData();
            mChart = ChartFactory.getLineChartView(this, mDataset, mRenderer);
            layout.addView(mChart);

            // Обеспечим для представления возможность изменения размера при помощи жестов
            mChart.setOnTouchListener(new View.OnTouchListener() {
                private GestureDetector gestureDetector = new GestureDetector(SignalActivity.this,
                        new GestureDetector.SimpleOnGestureListener() {
                            // Проверим жест двойное нажатие
                            @Override
                            public boolean onDoubleTap(MotionEvent e) {
                                // A double tap re-fits the axes to the data, switches autoSize
                                // back on and restarts the release count.
                                SetMinMax();
                                ups_count = 0;
                                return super.onDoubleTap(e);
                            }
                        });

                // Обработаем событие
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    // The second finger release after a re-fit counts as the user panning or
                    // zooming, so automatic fitting stops. Timer ticks then leave the user's view
                    // alone until the next double tap.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (ups_count < 2)
                            ups_count++;
                        if (ups_count > 1)
                            autoSize = false;
                    }
                    // Returning false does not consume the event, so the chart view still gets it
                    // for its own pan and zoom handling.
                    return false;
                }
            });
        } else {
            mChart.repaint();
        }
    }


    boolean first_call;

    /**
     * Timer runs on a background thread, so each tick posts its work to the UI thread, where the
     * spinners and chart may be touched.
     */
    class SignalTimerTask extends TimerTask {
        int counter = 0;

        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    RefreshChart();
                    // Установим формат
                    if (autoSize == true) SetMinMax();
                    counter++;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the timer so no further ticks post chart updates after the activity is gone.
        mTimerTask.cancel();
        mTimer.cancel();
        Log.d("ABC", "SignalActivity onDestroy");
    }

    /**
     * Rebuilds the series title as "device parameter" from the current positions of both spinners.
     */
    void SetChartTitleName() {
        Spinner spinner;
        Spinner spinner2;

        Element currElement;
        Parametr currParametr;

        spinner = (Spinner) findViewById(R.id.device);
        spinner2 = (Spinner) findViewById(R.id.parametr);

        currElement = globalVars.elements.getSignalElement(spinner.getSelectedItemPosition());
        currParametr = currElement.getSignalParametr(spinner2.getSelectedItemPosition());
        String DeviceName = currElement.getName();
        String ParamName = currElement.getParametrName(currParametr, 0);
        if (mDataset.getSeriesCount() > 0)
            mDataset.getSeriesAt(0).setTitle(DeviceName + " " + ParamName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ABC", "SignalActivity onResume");
        if (mChart != null) mChart.repaint();
        Log.d("ABC", "SignalActivity onResume ended");
    }

    /**
     * Creates the single series and its black line renderer with circle points. The placeholder
     * title is replaced by SetChartTitleName once a selection is made.
     */
    private void initChart() {
        mCurrentSeries = new XYSeries("ПИД-1, Сигнал");
        mDataset.addSeries(mCurrentSeries);
        mCurrentRenderer = new XYSeriesRenderer();
        mCurrentRenderer.setColor(Color.BLACK);
        mRenderer.addSeriesRenderer(mCurrentRenderer);
        mRenderer.setMarginsColor(Color.WHITE);
        // X labels use the same white as the margins.
        mRenderer.setXLabelsColor(Color.WHITE);
        mRenderer.setYLabelsColor(0, Color.BLACK);
        mCurrentRenderer.setLineWidth(1);

        mCurrentRenderer.setPointStyle(PointStyle.CIRCLE); //Устанавливает стиль точек
        mCurrentRenderer.setPointStrokeWidth(2); //задает ширину кисти для рисования точек в виде кружка
    }

    private void addSampleData() {
    }

    /**
     * The value of the sub-parameter's counter that the chart has consumed so far. RefreshChart
     * advances it toward SubParametr.counter one step per sample.
     */
    int currCounter;

    /**
     * Fits both axes to the current extent of the series and turns automatic fitting back on.
     */
    void SetMinMax() {
        // Установим формат
        mRenderer.setYAxisMax(mCurrentSeries.getMaxY());
        mRenderer.setYAxisMin(mCurrentSeries.getMinY());

        mRenderer.setXAxisMax(mCurrentSeries.getMaxX());
        mRenderer.setXAxisMin(mCurrentSeries.getMinX());
        autoSize = true;
    }

    //Сколько раз нажимали
    int ups_count = 0;

    boolean autoSize = true;

    /**
     * Plots new samples of the selected signal. The number of new samples is the gap between the
     * sub-parameter's counter and currCounter, and the samples are read from the tail of
     * session_values. x starts from the last plotted x, or 0 for an empty series, so new points
     * continue the line.
     */
    void RefreshChart() {
        Spinner spinner;
        Spinner spinner2;

        Element currElement;
        Parametr currParametr;
        SubParametr currSubParametr;
        int newCounts;

        double x = 0;
        double y;
        int itemCount = mCurrentSeries.getItemCount();
        if (itemCount > 0) x = mCurrentSeries.getX(itemCount - 1);

        spinner = (Spinner) findViewById(R.id.device);
        spinner2 = (Spinner) findViewById(R.id.parametr);

        globalVars.elements.semAcquire();
        currElement = globalVars.elements.getSignalElement(spinner.getSelectedItemPosition());
        // Saving the selection on every tick lets a later onCreate preselect the same device and
        // parameter.
        globalVars.savedElement = currElement;
        if (currElement != null) {
            currParametr = currElement.getSignalParametr(spinner2.getSelectedItemPosition());
            globalVars.savedParametr = currParametr;
            if (currParametr != null) {
                currSubParametr = globalVars.elements.getSignalSubParametr(currParametr);
                if (currSubParametr != null) {
                    // If the source counter has wrapped past Integer.MAX_VALUE back to zero, the
                    // gap is counted across the wrap. Example: currCounter = MAX-1, counter = 2
                    // gives MAX - (MAX-1) + 2 + 1 = 4 steps: MAX-1 to MAX, MAX to 0, 0 to 1, 1 to
                    // 2.
                    newCounts = currSubParametr.counter - currCounter;
                    // Что бы предотвратить переворот счетчика
                    if (currCounter > currSubParametr.counter)
                        newCounts = Integer.MAX_VALUE - currCounter + currSubParametr.counter + 1;
                    // ii counts down, so samples are read oldest first. With 3 new samples and 10
                    // stored, indices 7, 8 and 9 are read in that order.
                    for (int ii = newCounts; ii > 0; ii--) {
                        boolean rem = true;
                        // Thinning is decided on currCounter before it advances. For "S", counts
                        // 0, 25, 50 and so on are plotted; for any other name, every even count
                        // is. Samples already gone from session_values are skipped, but the
                        // counter still advances.
                        if (currParametr.Name.equals("S")) {
                            if (currCounter % 25 == 0) rem = false;
                        } else {
                            if (currCounter % 2 == 0) rem = false;
                        }
                        // Для параметра S выводится каждое 25-е значение, для остальных каждое второе
                        if (currSubParametr.session_values.size() >= ii) {
                            if (!rem) {
                                y = currSubParametr.session_values.get(currSubParametr.session_values.size() - ii);
                                // x grows by one per plotted point, not per sample, so the x axis
                                // counts points drawn since the last clear.
                                x += 1;
                                mCurrentSeries.add(x, y);
                            }
                        }
                        // Wraps to 0 after Integer.MAX_VALUE, in the same way as the source
                        // counter, so the gap arithmetic above stays consistent.
                        if (currCounter == Integer.MAX_VALUE) currCounter = 0; else currCounter++;
                        // Once the series exceeds 1000 points, the oldest is dropped, so at most
                        // 1000 points are kept.
                        if (mCurrentSeries.getItemCount() > 1000) mCurrentSeries.remove(0);
                    }
                }
            }
        }
        globalVars.elements.semRelease();
        mChart.repaint();
    }
}
