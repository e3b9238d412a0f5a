/*
 * Builds a one-day dashboard of recorded trips: a speed line chart, a distance pie chart and a
 * time chart, each with a short text list beside it. onCreateView binds the views, sets the day to
 * today's local midnight and calls loadTrips, and picking a new date resets the day and calls it
 * again. loadTrips works on a background thread: it queries the day's geo points, processGeoPoints
 * keeps only points that have a video record, splits them into trips and posts the speed texts and
 * distance list, and calculateStep sets the speed sampling interval. Back on the UI thread it
 * switches between content, progress and empty views and draws the three charts. mTrips,
 * mSelectedDay and CHART_STEP are written by the worker and read by UI code.
 */
package com.ixrinor.pro.fragments.dialogs;

import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrinor.pro.R;
import com.ixrinor.pro.data.GeoPoint;
import com.ixrinor.pro.data.Trip;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.db.GeoPointDAO;
import com.ixrinor.pro.utils.CircledList;
import com.ixrinor.pro.utils.Utils;
import com.ixrinor.pro.widget.chart.Line;
import com.ixrinor.pro.widget.chart.LineGraph;
import com.ixrinor.pro.widget.chart.LinePoint;
import com.ixrinor.pro.widget.chart.PieGraph;
import com.ixrinor.pro.widget.chart.PieSlice;
import com.ixrinor.pro.widget.chart.PipkaChart;
import com.ixrinor.pro.widget.chart.PipkaValues;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class DashboardFragment extends BaseDialogChildFragment {

    private LineGraph mSpeedGraph;
    private PieGraph mDistanceGraph;
    private PipkaChart mTimeGraph;
    private LinearLayout mTimeContainer;
    private LinearLayout mDistanceContainer;
    private View mTimeParentContainer;
    private View mDistanceParentView;
    private TextView mMaxSpeedTextView;
    private TextView mAvSpeedTextView;
    private TextView mDate;
    private View mContent;
    private View mProgress;
    private View mEmptyMessage;

    /**
     * The selected day's trips, replaced as a whole on every load by the worker thread and read by
     * every chart and list method.
     */
    private List<Trip> mTrips;

    /**
     * Filled with seven pie colours in onCreateView; showDistanceChart picks one by zero-based
     * trip index.
     */
    private List<Integer> colors = new CircledList<Integer>();

    /**
     * Target number of sampled speed points across the whole span of the day's trips;
     * calculateStep divides that span by it.
     */
    public static final long DOTS_IN_CHART = 250;

    /**
     * Minimum gap in milliseconds between plotted speed points. It starts at one minute and is
     * overwritten by calculateStep, e.g. trips spanning 2 hours give 7,200,000 / 250 = 28,800 ms.
     */
    public long CHART_STEP = 1000 * 60;

    /**
     * Local midnight of the shown day; the query window runs 24 hours from it.
     */
    private Date mSelectedDay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.charts, null);
        Resources res = getResources();
        colors.add(res.getColor(R.color.pie_chart_1));
        colors.add(res.getColor(R.color.pie_chart_2));
        colors.add(res.getColor(R.color.pie_chart_3));
        colors.add(res.getColor(R.color.pie_chart_4));
        colors.add(res.getColor(R.color.pie_chart_5));
        colors.add(res.getColor(R.color.pie_chart_6));
        colors.add(res.getColor(R.color.pie_chart_7));

        mSpeedGraph = (LineGraph) view.findViewById(R.id.graph_speed);
        mDistanceGraph = (PieGraph) view.findViewById(R.id.graph_distance);
        mTimeGraph = (PipkaChart) view.findViewById(R.id.graph_time);
        mContent = view.findViewById(R.id.content);
        mProgress = view.findViewById(R.id.progress);
        mEmptyMessage = view.findViewById(R.id.empty_message);

        mMaxSpeedTextView = (TextView) view.findViewById(R.id.max_speed);
        mAvSpeedTextView = (TextView) view.findViewById(R.id.av_speed);

        mDistanceContainer = (LinearLayout) view.findViewById(R.id.distance_container);
        mDistanceParentView = view.findViewById(R.id.distance_parent_container);

        mTimeContainer = (LinearLayout) view.findViewById(R.id.times_container);
        mTimeParentContainer = view.findViewById(R.id.time_parent_ontainer);

        // The zone offset is added before taking the start of the day and subtracted after, so the
        // boundary follows the local date. The zone offset includes daylight saving.
        mSelectedDay = new Date( Utils.getStartOfTheDay(System.currentTimeMillis() +
                TimeZone.getDefault().getOffset(System.currentTimeMillis())) - TimeZone.getDefault().getOffset(System.currentTimeMillis()));
        mDate = (TextView) view.findViewById(R.id.date);
        // Formats in the default time zone, so the text shows the local date of mSelectedDay.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        mDate.setText(sdf.format(mSelectedDay));

        mDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A default-zone calendar, so the picker opens on the local date that is currently
                // selected.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mSelectedDay);
                DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                        gc.clear();
                        gc.set(year, month, day);
                        // The picker's date is built as midnight UTC on a cleared GMT calendar, so
                        // no time-of-day fields leak in; subtracting the zone offset moves it to
                        // local midnight. Month is zero-based, as DatePicker passes it.
                        mSelectedDay = new Date(gc.getTimeInMillis() - TimeZone.getDefault().getOffset(gc.getTimeInMillis()));
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        mDate.setText(sdf.format(mSelectedDay));
                        // Reloads everything for the new day; the charts are redrawn only after
                        // the worker finishes.
                        loadTrips();
                    }
                };
                new DatePickerDialog(getActivity(), mDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Starts the first load asynchronously; the view is returned while the progress indicator
        // is showing.
        loadTrips();
        return view;
    }

    /**
     * Draws one white line per trip that has points, with x as milliseconds since the first trip's
     * start. Each line is framed by zero-speed points at its start and end, so the curve drops to
     * the axis between trips.
     */
    private void showSpeedChart () {
        if (mTrips.isEmpty()) {
            return;
        }
        mSpeedGraph.removeAllLines();
        mSpeedGraph.setLineSpace(10);
        mSpeedGraph.showHorizontalGrid(true);
        long firstTime = mTrips.get(0).getFirstTime();
        long lastTime = mTrips.get(mTrips.size() - 1).getLastTime();
        for (Trip trip: mTrips) {
            if (trip.getPoints().isEmpty()) {
                continue;
            }
            Line line = new Line();
            LinePoint p = new LinePoint();
            // The zero point and the first real speed share the same x, giving a vertical rise at
            // the trip's start.
            addZeroPoint(line, trip.getFirstTime() - firstTime);
            p.setX(trip.getFirstTime() - firstTime);
            p.setY(trip.getPoints().get(0).getSpeedInKMH());
            line.addPoint(p);

            // add a point only when at least CHART_STEP ms passed since the last added one
            long nextTime = firstTime;
            for (GeoPoint geoPoint: trip.getPoints()) {
                // The comparison is strict, so a gap of exactly CHART_STEP is skipped; if
                // CHART_STEP is 0, every point later than the last added one is plotted. Because
                // nextTime restarts at the day's first time for each trip, a trip's first point is
                // added once it lies more than one step after that time.
                if (geoPoint.getGpsTime() - nextTime > CHART_STEP) {
                    nextTime = geoPoint.getGpsTime();
                    LinePoint p1 = new LinePoint();
                    p1.setX(geoPoint.getGpsTime() - firstTime);
                    p1.setY(geoPoint.getSpeedInKMH());
                    line.addPoint(p1);
                }
            }

            addZeroPoint(line, trip.getLastTime() - firstTime);
            line.setShowingPoints(false);
            line.setColor(Color.WHITE);
            mSpeedGraph.addLine(line);
        }
    }

    /**
     * Slices are cleared before the empty check, so a day without trips leaves the pie empty.
     */
    private void showDistanceChart() {
        mDistanceGraph.removeSlices();
        if (mTrips.isEmpty()) {
            return;
        }
        int i = 0;

        for (Trip trip: mTrips) {
            PieSlice slice = new PieSlice();
            // Distance is scaled to tenths and truncated, e.g. 3.47 becomes 34.
            slice.setValue((int) (trip.getDistance() * 10));
            slice.setColor(colors.get(i));
            // The colour is taken with the zero-based index before ++i, so titles are numbered
            // from 1.
            slice.setTitle(getString(R.string.trip) + ++i);
            mDistanceGraph.addSlice(slice);
        }
    }

    /**
     * Adds a speed-0 point at x, used to close each trip's line at its ends.
     */
    private void addZeroPoint(Line line, long x) {
        LinePoint p = new LinePoint();
        p.setX(x);
        p.setY(0);
        line.addPoint(p);
    }

    /**
     * For each trip, the time between consecutive points is counted as stopped when the later
     * point's getSpeed is below 1 and as moving otherwise. E.g. points at 0 s, 5 s and 12 s with
     * speeds 0, 3 and 0.5 give 5 s moving and 7 s stopped.
     */
    private void showTimeChart() {
        mTimeGraph.removeValues();
        List<PipkaValues> values = new ArrayList<PipkaValues>();

        int i = 0;
        for (Trip trip:mTrips) {
            GeoPoint prev = null;
            long movingTime = 0;
            long stopTime = 0;
            for (GeoPoint geoPoint:trip.getPoints()) {
                if (prev != null) {
                    if (geoPoint.getSpeed() < 1) {
                        stopTime += geoPoint.getGpsTime() - prev.getGpsTime();
                    } else {
                        movingTime += geoPoint.getGpsTime() - prev.getGpsTime();
                    }
                }
                prev = geoPoint;
            }

            // i reaches 1 to 4 before the test fails, so only the first four trips get chart
            // values.
            if (++i < 5) {
                values.add(new PipkaValues(stopTime, movingTime, trip.getTime()));
            }
        }
        mTimeGraph.setValues(values);
        // Posted so the parent container has been laid out and getHeight returns its real size.
        mTimeParentContainer.post(new Runnable() {
            @Override
            public void run() {
                mTimeContainer.removeAllViews();
                if (!mTrips.isEmpty()) {
                    float containerHeight = mTimeParentContainer.getHeight();
                    if (getActivity() != null) {
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        TextView view = (TextView) inflater.inflate(R.layout.dashboard_text_item, null);
                        // The first trip's row is always added, even if the container is too short
                        // for one row.
                        view.setText(getString(R.string.trip) + 1 + ": " + Utils.formatDeltaTime(mTrips.get(0).getTime(), getActivity()));
                        mTimeContainer.addView(view);
                        // Rows that fit in the height minus 10 px, capped by the trip count and
                        // then by 4. E.g. height 130 with 30 px items gives 120 / 30 = 4 rows.
                        int itemCount = Math.min(mTrips.size(), (int) ((containerHeight - 10) / getActivity().getResources().getDimension(R.dimen.dashboard_item_height)));
                        if (itemCount > 4) {
                            itemCount = 4;
                        }
                        for (int i = 1; i < itemCount; i++) {
                            view = (TextView) inflater.inflate(R.layout.dashboard_text_item, null);
                            view.setText(getString(R.string.trip) + (i + 1) + ": " + Utils.formatDeltaTime(mTrips.get(i).getTime(), getActivity()));
                            mTimeContainer.addView(view);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows only the progress view, then loads and draws on a worker thread.
     */
    private void loadTrips() {
        mContent.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        mEmptyMessage.setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                GeoPointDAO geoPointDAO = DBHelperFactory.GetHelper(getActivity()).getGeoPointDAO();

                // The window spans 24 hours of milliseconds from the selected local midnight.
                mTrips = processGeoPoints(geoPointDAO.queryBetween(mSelectedDay.getTime(), mSelectedDay.getTime() + 1000 * 60 * 60 * 24));

                // Runs before the UI post, so the speed chart samples with this day's step.
                calculateStep();
                // The fragment may be detached by the time the query ends; then no UI update
                // happens.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mTrips == null || mTrips.isEmpty()) {
                                mContent.setVisibility(View.GONE);
                                mProgress.setVisibility(View.GONE);
                                mEmptyMessage.setVisibility(View.VISIBLE);
                            } else {
                                mContent.setVisibility(View.VISIBLE);
                                mProgress.setVisibility(View.GONE);
                                mEmptyMessage.setVisibility(View.GONE);
                                // getString needs an attached fragment, so the charts are drawn
                                // only while it is added.
                                if (isAdded()) {
                                    showSpeedChart();
                                    showDistanceChart();
                                    showTimeChart();
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * A point counts only when a VideoSD record exists for its guid; any exception is printed and
     * the point is dropped. Each call makes one database lookup.
     */
    private boolean isValidGeoPoint(GeoPoint geoPoint) {
        VideoSD videoSD = null;
        try {
            videoSD = DBHelperFactory.GetHelper(getActivity()).getVideoSDDAO().queryforGuid(geoPoint.getGuid());
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return videoSD != null;
    }

    /**
     * Assumes trips are in time order: the span runs from the first trip's start to the last
     * trip's end. With no trips, the previous step is kept.
     */
    private void calculateStep () {
        if (!mTrips.isEmpty()) {
            long firstTime = mTrips.get(0).getFirstTime();
            long lastTime = mTrips.get(mTrips.size() - 1).getLastTime();

            CHART_STEP = (lastTime - firstTime) / DOTS_IN_CHART;
        }
    }

    /**
     * Maximum and average speed are taken over all valid points of the day, not per trip. maxSpeed
     * starts at 0, so a day with no valid points shows 0.0 for both.
     */
    private List<Trip> processGeoPoints(List<GeoPoint> geoPoints) {
        List<Trip> trips = new ArrayList<Trip>();

        Trip trip = new Trip();
        float avSpeed = 0;
        float maxSpeed = 0;
        int validCount = 0;
        for (GeoPoint geoPoint: geoPoints) {
            if (!isValidGeoPoint(geoPoint)) {
                continue;
            }
            float speed = geoPoint.getSpeedInKMH();
            avSpeed += speed;
            validCount++;
            if (speed > maxSpeed) {
                maxSpeed = speed;
            }
            // When the current trip rejects a point, that trip is saved if it has points and a new
            // trip starts with the rejected point.
            if (!trip.addGeoPoint(geoPoint)) {
                if (!trip.getPoints().isEmpty()) {
                    trips.add(trip);
                }
                trip = new Trip();
                trip.addGeoPoint(geoPoint);
            }
        }

        // The last open trip is never closed inside the loop, so it is added here.
        if (!trip.getPoints().isEmpty()) {
            trips.add(trip);
        }

        // Guards against dividing by zero when the day has no valid points.
        if (validCount > 0) {
            avSpeed /= validCount;
        }


        // Final copies let the anonymous Runnable capture the computed values.
        final float finalMaxSpeed = maxSpeed;
        final float finalAvSpeed = avSpeed;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        // One decimal place, formatted with the default locale.
                        mMaxSpeedTextView.setText(getString(R.string.max) + " " + String.format("%.1f", finalMaxSpeed) + " " + getString(R.string.km_in_h));
                        mAvSpeedTextView.setText(getString(R.string.av2) + " " + String.format("%.1f", finalAvSpeed) + " " + getString(R.string.km_in_h));
                        // Posted to wait for layout, so the parent height used for the row count
                        // is measured.
                        mDistanceParentView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mDistanceContainer != null) {
                                    mDistanceContainer.removeAllViews();
                                }
                                // mTrips is read when this runnable runs, not from the list this
                                // method returns.
                                if (mTrips == null || mTrips.isEmpty()) {
                                    return;
                                }
                                float containerHeight = mDistanceParentView.getHeight();
                                if (getActivity() != null) {
                                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                                    TextView view = (TextView) inflater.inflate(R.layout.dashboard_text_item, null);
                                    view.setText(getString(R.string.trip) + 1 + ": " + String.format("%.1f", mTrips.get(0).getDistance()) + " " + getString(R.string.km));
                                    mDistanceContainer.addView(view);
                                    // Same row budget as the time list: rows that fit in the
                                    // height minus 10 px, capped by the trip count and by 4.
                                    int itemCount = Math.min(mTrips.size(), (int) ((containerHeight - 10) / getActivity().getResources().getDimension(R.dimen.dashboard_item_height)));
                                    if (itemCount > 4) {
                                        itemCount = 4;
                                    }
                                    for (int i = 1; i < itemCount; i++) {
                                        view = (TextView) inflater.inflate(R.layout.dashboard_text_item, null);
                                        view.setText(getString(R.string.trip) + (i + 1) + ": " + String.format("%.1f", mTrips.get(i).getDistance()) + " " + getString(R.string.km));
                                        mDistanceContainer.addView(view);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }

        return trips;
    }
}
