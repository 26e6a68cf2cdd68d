/*
 * Stand-in for a compiler-made helper class of ExoPlayer: an R8 desugaring companion of the
 * default methods of AudioRendererEventListener; no published jar holds it. ExoPlayerWrapper's
 * overrides forward to these static methods, which do what those default methods do: nothing.
 */
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;

public final class b {

    public static void a(AudioRendererEventListener l, Exception x) { }
    public static void c(AudioRendererEventListener l, String x) { }
    public static void f(AudioRendererEventListener l, Format x) { }
    public static void g(AudioRendererEventListener l, Format x, DecoderReuseEvaluation y) { }
    public static void h(AudioRendererEventListener l, long x) { }
    public static void i(AudioRendererEventListener l, Exception x) { }
    public static void j(AudioRendererEventListener l, int x, long y, long z) { }
}
