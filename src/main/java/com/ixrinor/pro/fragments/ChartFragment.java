/*
 * Draws the speed of recorded trips on a line graph. loadTrips queries geo points from the
 * database DAO for the current time, and processToTrips splits them into trips. Each trip becomes
 * one line with GPS time on x and speed on y.
 */
package com.ixrinor.pro.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrinor.pro.R;
import com.ixrinor.pro.data.GeoPoint;
import com.ixrinor.pro.data.Trip;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.widget.chart.Line;
import com.ixrinor.pro.widget.chart.LineGraph;
import com.ixrinor.pro.widget.chart.LinePoint;

import java.util.ArrayList;
import java.util.List;

public class ChartFragment extends Fragment{
	
	private LineGraph mDistanceGraph;
	private LineGraph mSpeedGraph;
	private List<Trip> mTrips;
	private long mSelectedDay;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.charts, null);
		mSpeedGraph = (LineGraph) v.findViewById(R.id.graph_speed);
		mSelectedDay = System.currentTimeMillis();
		loadTrips();
		for(Trip t : mTrips){
			Line l = new Line();
			for(GeoPoint p : t.getPoints()){
				LinePoint point = new LinePoint();
				point.setX(p.getGpsTime());
				point.setY(p.getSpeed());
				l.addPoint(point);
				l.setColor(Color.parseColor("#FFBB33"));
			}
			mSpeedGraph.addLine(l);
		}
		mSpeedGraph.setLineToFill(0);
		return v;
	}
	
	private void loadTrips(){
		mTrips = processToTrips(DBHelperFactory.GetHelper(getActivity()).getGeoPointDAO().queryBetween(mSelectedDay, mSelectedDay));
	}

	/**
	 * A new trip starts whenever Trip.addGeoPoint rejects a point, and that point opens it.
	 * Example: if p3 is rejected after p1 and p2, the result is {p1, p2} and {p3}. Empty input
	 * gives an empty list, not one empty trip.
	 */
	private List<Trip> processToTrips(List<GeoPoint> points) {
		List<Trip> trips = new ArrayList<Trip>();
		Trip t = new Trip();
		for(GeoPoint p : points){
			if(!t.addGeoPoint(p)){
				trips.add(t);
				t = new Trip();
				t.addGeoPoint(p);
			}
		}
		// the trip still being filled when the loop ends
		if(!points.isEmpty()){
			trips.add(t);
		}
		return trips;
	}

}
