/*
 * Stand-in for a compiler-made helper class of ExoPlayer: an R8 desugaring companion of the
 * default methods of Player.Listener; no published jar holds it. ExoPlayerWrapper's
 * overrides forward to these static methods, which do what those default methods do: nothing.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

public final class u1 {

    public static void a(Player.Listener l, AudioAttributes x) { }
    public static void b(Player.Listener l, int x) { }
    public static void c(Player.Listener l, Player.Commands x) { }
    public static void d(Player.Listener l, List x) { }
    public static void e(Player.Listener l, DeviceInfo x) { }
    public static void f(Player.Listener l, int x, boolean y) { }
    public static void g(Player.Listener l, Player p, Player.Events e) { }
    public static void i(Player.Listener l, boolean x) { }
    public static void j(Player.Listener l, MediaItem x, int y) { }
    public static void k(Player.Listener l, MediaMetadata x) { }
    public static void l(Player.Listener l, Metadata x) { }
    public static void p(Player.Listener l, int x) { }
    public static void r(Player.Listener l, PlaybackException x) { }
    public static void s(Player.Listener l, MediaMetadata x) { }
    public static void u(Player.Listener l) { }
    public static void w(Player.Listener l, long x) { }
    public static void x(Player.Listener l, long x) { }
    public static void A(Player.Listener l, int x, int y) { }
    public static void B(Player.Listener l, Timeline x, int y) { }
    public static void C(Player.Listener l, Tracks x) { }
    public static void D(Player.Listener l, VideoSize x) { }
    public static void E(Player.Listener l, float x) { }
}
