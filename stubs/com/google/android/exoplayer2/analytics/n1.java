/*
 * Stand-in for a compiler-made helper class of ExoPlayer: an R8 desugaring companion of the
 * default methods of AnalyticsListener; no published jar holds it. ExoPlayerWrapper's
 * overrides forward to these static methods, which do what those default methods do: nothing.
 */
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;

public final class n1 {

    public static void a(AnalyticsListener l, AnalyticsListener.EventTime t, AudioAttributes x) { }
    public static void b(AnalyticsListener l, AnalyticsListener.EventTime t, Exception x) { }
    public static void c(AnalyticsListener l, AnalyticsListener.EventTime t, String x, long y) { }
    public static void d(AnalyticsListener l, AnalyticsListener.EventTime t, String x, long y, long z) { }
    public static void e(AnalyticsListener l, AnalyticsListener.EventTime t, String x) { }
    public static void f(AnalyticsListener l, AnalyticsListener.EventTime t, DecoderCounters x) { }
    public static void g(AnalyticsListener l, AnalyticsListener.EventTime t, DecoderCounters x) { }
    public static void h(AnalyticsListener l, AnalyticsListener.EventTime t, Format x) { }
    public static void i(AnalyticsListener l, AnalyticsListener.EventTime t, Format x, DecoderReuseEvaluation y) { }
    public static void j(AnalyticsListener l, AnalyticsListener.EventTime t, long x) { }
    public static void k(AnalyticsListener l, AnalyticsListener.EventTime t, int x) { }
    public static void l(AnalyticsListener l, AnalyticsListener.EventTime t, Exception x) { }
    public static void m(AnalyticsListener l, AnalyticsListener.EventTime t, int x, long y, long z) { }
    public static void n(AnalyticsListener l, AnalyticsListener.EventTime t, Player.Commands x) { }
    public static void o(AnalyticsListener l, AnalyticsListener.EventTime t, int x, long y, long z) { }
    public static void p(AnalyticsListener l, AnalyticsListener.EventTime t, int x, DecoderCounters y) { }
    public static void q(AnalyticsListener l, AnalyticsListener.EventTime t, int x, DecoderCounters y) { }
    public static void r(AnalyticsListener l, AnalyticsListener.EventTime t, int x, String y, long z) { }
    public static void s(AnalyticsListener l, AnalyticsListener.EventTime t, int x, Format y) { }
    public static void t(AnalyticsListener l, AnalyticsListener.EventTime t, MediaLoadData x) { }
    public static void u(AnalyticsListener l, AnalyticsListener.EventTime t) { }
    public static void v(AnalyticsListener l, AnalyticsListener.EventTime t) { }
    public static void w(AnalyticsListener l, AnalyticsListener.EventTime t) { }
    public static void x(AnalyticsListener l, AnalyticsListener.EventTime t) { }
    public static void y(AnalyticsListener l, AnalyticsListener.EventTime t, int x) { }
    public static void z(AnalyticsListener l, AnalyticsListener.EventTime t, Exception x) { }
    public static void A(AnalyticsListener l, AnalyticsListener.EventTime t) { }
    public static void B(AnalyticsListener l, AnalyticsListener.EventTime t, int x, long y) { }
    public static void D(AnalyticsListener l, AnalyticsListener.EventTime t, boolean x) { }
    public static void E(AnalyticsListener l, AnalyticsListener.EventTime t, boolean x) { }
    public static void F(AnalyticsListener l, AnalyticsListener.EventTime t, LoadEventInfo x, MediaLoadData y) { }
    public static void G(AnalyticsListener l, AnalyticsListener.EventTime t, LoadEventInfo x, MediaLoadData y) { }
    public static void H(AnalyticsListener l, AnalyticsListener.EventTime t, LoadEventInfo x, MediaLoadData y, IOException z, boolean w) { }
    public static void I(AnalyticsListener l, AnalyticsListener.EventTime t, LoadEventInfo x, MediaLoadData y) { }
    public static void J(AnalyticsListener l, AnalyticsListener.EventTime t, boolean x) { }
    public static void K(AnalyticsListener l, AnalyticsListener.EventTime t, long x) { }
    public static void L(AnalyticsListener l, AnalyticsListener.EventTime t, MediaItem x, int y) { }
    public static void M(AnalyticsListener l, AnalyticsListener.EventTime t, MediaMetadata x) { }
    public static void N(AnalyticsListener l, AnalyticsListener.EventTime t, Metadata x) { }
    public static void O(AnalyticsListener l, AnalyticsListener.EventTime t, boolean x, int y) { }
    public static void P(AnalyticsListener l, AnalyticsListener.EventTime t, PlaybackParameters x) { }
    public static void Q(AnalyticsListener l, AnalyticsListener.EventTime t, int x) { }
    public static void R(AnalyticsListener l, AnalyticsListener.EventTime t, int x) { }
    public static void S(AnalyticsListener l, AnalyticsListener.EventTime t, PlaybackException x) { }
    public static void T(AnalyticsListener l, AnalyticsListener.EventTime t) { }
    public static void U(AnalyticsListener l, AnalyticsListener.EventTime t, boolean x, int y) { }
    public static void V(AnalyticsListener l, AnalyticsListener.EventTime t, MediaMetadata x) { }
    public static void W(AnalyticsListener l, AnalyticsListener.EventTime t, int x) { }
    public static void X(AnalyticsListener l, AnalyticsListener.EventTime t, Player.PositionInfo x, Player.PositionInfo y, int z) { }
    public static void Y(AnalyticsListener l, AnalyticsListener.EventTime t, Object x, long y) { }
    public static void Z(AnalyticsListener l, AnalyticsListener.EventTime t, int x) { }
    public static void a0(AnalyticsListener l, AnalyticsListener.EventTime t, long x) { }
    public static void b0(AnalyticsListener l, AnalyticsListener.EventTime t, long x) { }
    public static void c0(AnalyticsListener l, AnalyticsListener.EventTime t) { }
    public static void d0(AnalyticsListener l, AnalyticsListener.EventTime t) { }
    public static void e0(AnalyticsListener l, AnalyticsListener.EventTime t, boolean x) { }
    public static void f0(AnalyticsListener l, AnalyticsListener.EventTime t, boolean x) { }
    public static void g0(AnalyticsListener l, AnalyticsListener.EventTime t, int x, int y) { }
    public static void h0(AnalyticsListener l, AnalyticsListener.EventTime t, int x) { }
    public static void i0(AnalyticsListener l, AnalyticsListener.EventTime t, TrackGroupArray x, TrackSelectionArray y) { }
    public static void j0(AnalyticsListener l, AnalyticsListener.EventTime t, Tracks x) { }
    public static void k0(AnalyticsListener l, AnalyticsListener.EventTime t, MediaLoadData x) { }
    public static void l0(AnalyticsListener l, AnalyticsListener.EventTime t, Exception x) { }
    public static void m0(AnalyticsListener l, AnalyticsListener.EventTime t, String x, long y) { }
    public static void n0(AnalyticsListener l, AnalyticsListener.EventTime t, String x, long y, long z) { }
    public static void o0(AnalyticsListener l, AnalyticsListener.EventTime t, String x) { }
    public static void p0(AnalyticsListener l, AnalyticsListener.EventTime t, DecoderCounters x) { }
    public static void q0(AnalyticsListener l, AnalyticsListener.EventTime t, DecoderCounters x) { }
    public static void r0(AnalyticsListener l, AnalyticsListener.EventTime t, long x, int y) { }
    public static void s0(AnalyticsListener l, AnalyticsListener.EventTime t, Format x) { }
    public static void t0(AnalyticsListener l, AnalyticsListener.EventTime t, Format x, DecoderReuseEvaluation y) { }
    public static void u0(AnalyticsListener l, AnalyticsListener.EventTime t, int x, int y, int z, float w) { }
    public static void v0(AnalyticsListener l, AnalyticsListener.EventTime t, VideoSize x) { }
    public static void w0(AnalyticsListener l, AnalyticsListener.EventTime t, float x) { }
    public static void C(AnalyticsListener l, Player p, AnalyticsListener.Events e) { }
}
