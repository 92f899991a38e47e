/*
 * Shows the stops one bus line passes between two stations, with a stop count and a ride time.
 * onCreate reads the line and stations from the launching Intent and takes the packed route tables
 * held by the Application. It then walks the fixed-size records of that one line to build
 * busRoute, and hands the list adapter this activity and the line index. getBusRoute exposes the
 * collected rows. Every exit here clears the log flag first, so closing this screen is not logged
 * as leaving the app.
 */
package net.torbeza.tour.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.BusPublicPathAdapter;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;

public class BusPublicPathActivity extends BaseActivity {
	private TextView			tvTitle					= null;
	private LinearLayout		llCancel				= null;
	private TextView			tvDuration				= null;

	private BusPublicPathAdapter busPublicPathAdapter	= null;
	private ListView			lvBusPublicPath			= null;

	private DataTable			pois					= null;
	private byte[]				poiLocs					= null;
	private byte[]				busLines				= null;
	private byte[]				busStations				= null;
	/**
	 * Packed 8-byte records, each four little-endian shorts: a station record index, a line index,
	 * and two values kept per stop as n and d.
	 */
	private byte[]				busLSs					= null;

	private String				busNum					= "";
	private int					startId					= -1;
	private int					endId					= -1;
	private int					mapIdx					= -1;
	private int					busIdx					= -1;
	private int					duration				= 0;

	/**
	 * Rows of three strings, station record index, n and d, one row per stop from the start
	 * station to the end station inclusive.
	 */
	private DataTable			busRoute				= null;

	private Resources			res						= null;

	@SuppressLint("StringFormatMatches")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.res = Utils.getCurrentLocaleResources(this);

		// API 19 and later get a translucent status and navigation bar, and the tint manager below
		// colours the status bar.
		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
			Window win = this.getWindow();
			win.setTitleColor(Color.BLUE);
			win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		new SystemBarTintManager(this).setStatusBarTintEnabled(true);

		this.setContentView(R.layout.bus_public_path_activity);

		// Missing extras or a non-numeric value throw here, and the screen closes without logging
		// a foreground exit.
		try {
			Intent intent = this.getIntent();

			this.busNum		= intent.getExtras().get("busNum").toString();
			this.startId	= Integer.parseInt(intent.getExtras().get("startId").toString());
			this.endId		= Integer.parseInt(intent.getExtras().get("endId").toString());
			this.mapIdx		= Integer.parseInt(intent.getExtras().get("mapIdx").toString());
			this.busIdx		= Integer.parseInt(intent.getExtras().get("busIdx").toString());
			// The planner passes the ride in minutes; the text below splits seconds.
			this.duration	= Integer.parseInt(intent.getExtras().get("duration").toString()) * 60;
		} catch ( Exception e ) {
			this.setLogState(false);
			this.finish();
			return;
		}

		this.pois		= this.application.getPois();
		this.poiLocs	= this.application.getPoiLocs();
		this.busLines	= this.application.getBusLines();
		this.busStations= this.application.getBusStations();
		this.busLSs		= this.application.getBusLS();

		this.busRoute = new DataTable();

		// Only pois and poiLocs are checked here; if either is null the screen closes.
		if ( ( this.pois == null ) || ( this.poiLocs == null ) ) {
			this.setLogState(false);
			this.finish();
			return;
		}

		/* Collect the stops of this line from the start station up to the end station */
		boolean started = false;
		// The walk starts at record index mapIdx and stops at the first record of another line, so
		// a line's records must be contiguous.
		for ( int i = this.mapIdx ; i < ( this.busLSs.length / 8 ) ; i++ ) {
			ByteBuffer bb;

			// Wrapping with an offset sets the position to record i, so the four reads take that
			// record's bytes in order.
			bb = ByteBuffer.wrap(this.busLSs, i * 8, 8);
			short pi = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			short li = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			short n = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			short d = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();

			if ( li != this.busIdx ) {
				break;
			}

			// Station records are 20 bytes long; only the leading int, the station id compared
			// with startId and endId, is used.
			bb = ByteBuffer.wrap(this.busStations, pi * 20, 20);
			int bidx	= bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
			bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
			bb.order(ByteOrder.LITTLE_ENDIAN).getShort();

			if ( bidx == this.startId ) {
				started = true;
			}

			// The end station counts only once a stop has been collected, so an end seen before
			// the start is passed over.
			if ( ( bidx == this.endId ) && ( this.busRoute.size() > 0 ) ) {
				DataRow dr = new DataRow();
				dr.add(String.valueOf(pi));
				dr.add(String.valueOf(n));
				dr.add(String.valueOf(d));

				this.busRoute.add(dr);

				break;
			}

			// A later repeat of the start station restarts the list, e.g. ids A, B, A, C with
			// start A and end C give the route A, C.
			if ( ( started && ( this.busRoute.size() > 0 ) ) && ( bidx == this.startId ) ) {
				this.busRoute.clear();
			}

			if ( started ) {
				DataRow dr = new DataRow();
				dr.add(String.valueOf(pi));
				dr.add(String.valueOf(n));
				dr.add(String.valueOf(d));

				this.busRoute.add(dr);
			}
		}

		this.tvTitle = (TextView)this.findViewById(R.id.tvTitle);
		this.tvTitle.setText(this.busNum);

		this.tvDuration = (TextView)this.findViewById(R.id.tvDuration);
		// duration holds seconds, e.g. 10 minutes arrive as 600, giving 10 and 0, so the
		// minutes-only string m0193 is used; 0 picks m0192 with "0". The stop count includes both
		// end stations.
		int arriveTime = this.duration/60;
		int arriveTimeS = this.duration%60;

		String message = "";
		if ( (arriveTime > 0) && (arriveTimeS > 0) ) {
			message = String.format(this.res.getString(R.string.m0191), this.busRoute.size(), String.valueOf(arriveTime), String.valueOf(arriveTimeS));
		} else {
			if ( arriveTime > 0 )
				message = String.format(this.res.getString(R.string.m0193), this.busRoute.size(), String.valueOf(arriveTime));
			else
				message = String.format(this.res.getString(R.string.m0192), this.busRoute.size(), String.valueOf(arriveTimeS));
		}

		this.tvDuration.setText(message);

		this.lvBusPublicPath = (ListView)this.findViewById(R.id.lvBusPublicPath);
		this.busPublicPathAdapter = new BusPublicPathAdapter(BusPublicPathActivity.this, this.busIdx);
		this.lvBusPublicPath.setAdapter(this.busPublicPathAdapter);
		this.lvBusPublicPath.requestLayout();

		this.llCancel = (LinearLayout)this.findViewById(R.id.llCancel);
		this.llCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BusPublicPathActivity.this.setLogState(false);
				BusPublicPathActivity.this.finish();
			}
		});
	}

	/**
	 * super finishes the activity, and the flag is cleared before the pause that follows, so
	 * backing out is not logged.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.setLogState(false);
	}

	/**
	 * Null if onCreate left at the extras check; otherwise the list built there, which may be
	 * empty.
	 */
	public DataTable getBusRoute() {
		return this.busRoute;
	}
}
