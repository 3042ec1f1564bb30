/*
 * Reports the activity's lifecycle steps to a tracker created once per instance in the
 * constructor; start, resume, pause and stop are each forwarded after the framework callback has
 * run.
 */
package de.calrovan.android.classifieds.ui;

import android.app.Activity;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.tracking.TrackerManager;

public class TrackingActivity extends Activity {

  private final TrackerManager.Tracker tracker;

  public TrackingActivity() {
    tracker = PulseFactory.getTrackerManager().createTracker(this);
  }

  public TrackerManager.Tracker getTracker() {
    return tracker;
  }

  @Override
  protected void onStart() {
    super.onStart();
    getTracker().activityStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    getTracker().activityResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    getTracker().activityPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    getTracker().activityStop();
  }
}
