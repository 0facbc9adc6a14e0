/*
 * Listens for track-player events on the local broadcast manager, remembers the active track, and
 * saves playback progress for it as a JSON string in default shared preferences under
 * "playback-progress-updated". A track change clears that saved entry.
 */
package com.allania.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PlayerReceiver extends BroadcastReceiver {
  private Bundle currentTrack;
  
  public PlayerReceiver(Context context) {
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
    IntentFilter intentFilter = new IntentFilter("com.doublesymmetry.trackplayer.event");
    localBroadcastManager.registerReceiver(this, intentFilter);
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    // Both the event extra and the data bundle must be present, because a null event or a progress
    // event without data throws.
    String event = intent.getStringExtra("event");
    Bundle data = intent.getBundleExtra("data");
    if (event.equals("playback-active-track-changed")) {
      Bundle track = data.getBundle("track");
      if (track != null) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Clears the previous track's saved progress as soon as a new track becomes active.
        sharedPreferences.edit().remove("playback-progress-updated").apply();
        this.currentTrack = track;
      } 
    } 
    if (event.equals("playback-progress-updated")) {
      Bundle track = this.currentTrack;
      if (track != null) {
        String trackNo;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // trackNo may arrive either as a string or as a number
        try {
          trackNo = (String) this.currentTrack.get("trackNo");
        } catch (ClassCastException classCastException) {
          // A numeric trackNo is rendered from its double value, so 3 becomes "3.0".
          trackNo = String.valueOf(this.currentTrack.getDouble("trackNo"));
        } 
        String entId = this.currentTrack.getString("entId");
        double position = data.getDouble("position");
        // Every value is stored as a string: entId abc, trackNo 2 and position 12.5 give
        // {"uuid":"abc","trackNo":"2","position":"12.5"}.
        String progressJson = "{\"uuid\":\"" + entId + "\",\"trackNo\":\"" + trackNo + "\",\"position\":\"" + position + "\"}";
        editor.putString("playback-progress-updated", progressJson);
        editor.apply();
      } 
    } 
  }
}
