/*
 * Compile placeholder, not the screen: PlaybackService (and SpeechToTextUtil, which it calls) name
 * this activity, which the screens issue writes or brings in. Delete this file (and stubs/pending)
 * when that issue lands; the real class then takes its place under src/main/java.
 */
package com.sollavo.v2.activities;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
}
