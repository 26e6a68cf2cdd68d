/*
 * Stand-in for a compiler-made helper class of ExoPlayer: an R8 desugaring companion of the
 * default methods of Player.EventListener (now Player.Listener); no published jar holds it. ExoPlayerWrapper's
 * overrides forward to these static methods, which do what those default methods do: nothing.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;

public final class t1 {

    public static void e(Player.Listener l, boolean x) { }
    public static void f(Player.Listener l, long x) { }
    public static void o(Player.Listener l, boolean x, int y) { }
    public static void q(Player.Listener l, int x) { }
    public static void v(Player.Listener l) { }
    public static void y(Player.Listener l, TrackSelectionParameters x) { }
    public static void z(Player.Listener l, TrackGroupArray x, TrackSelectionArray y) { }
}
