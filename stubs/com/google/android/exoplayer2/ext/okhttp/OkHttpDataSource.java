/*
 * Stand-in for ExoPlayer's OkHttp extension (exoplayer-extension-okhttp is not served at any
 * version): an HTTP DataSource over an OkHttp Call.Factory, with the members ExoPlayerWrapper
 * calls (Factory(Call.Factory), setUserAgent). A range the server ignores is skipped locally.
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a DataSpec over one OkHttp call: open sends the user agent, the spec's headers and a
 * Range header, checks the status and sets the byte count, read hands out bytes until that count
 * runs out, and close releases the response. Unlike ExoPlayer's class, it does not implement
 * HttpDataSource.
 */
public class OkHttpDataSource extends BaseDataSource {

    public static final class Factory implements DataSource.Factory {
        private final Call.Factory callFactory;
        @Nullable
        private String userAgent;

        public Factory(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        public Factory setUserAgent(@Nullable String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public OkHttpDataSource createDataSource() {
            return new OkHttpDataSource(callFactory, userAgent);
        }
    }

    private final Call.Factory callFactory;
    @Nullable
    private final String userAgent;
    @Nullable
    private Response response;
    @Nullable
    private InputStream stream;
    private long bytesRemaining;
    private boolean opened;

    private OkHttpDataSource(Call.Factory callFactory, @Nullable String userAgent) {
        super(/* isNetwork= */ true);
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            String last = dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1);
            request.header("Range", "bytes=" + dataSpec.position + "-" + last);
        }
        response = callFactory.newCall(request.build()).execute();
        if (!response.isSuccessful()) {
            int code = response.code();
            String message = response.message();
            Map<String, List<String>> headers = response.headers().toMultimap();
            closeQuietly();
            // The error body is not read in this stub and always goes out as an empty array,
            // unlike ExoPlayer, which reads the response body into the exception.
            throw new HttpDataSource.InvalidResponseCodeException(code, message, null, headers, dataSpec, new byte[0]);
        }
        stream = response.body().byteStream();
        long contentLength = response.body().contentLength();
        // A server that ignores the range answers 200 with the whole body: skip to the position.
        long skip = response.code() == 200 ? dataSpec.position : 0;
        while (skip > 0) {
            long skipped = stream.skip(skip);
            if (skipped <= 0) {
                closeQuietly();
                throw new IOException("Stream ended before position " + dataSpec.position);
            }
            skip -= skipped;
        }
        if (contentLength != -1 && response.code() == 200) {
            contentLength -= dataSpec.position;
        }
        bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                : contentLength != -1 ? contentLength : C.LENGTH_UNSET;
        opened = true;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int toRead = bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(length, bytesRemaining);
        int read = stream.read(buffer, offset, toRead);
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        bytesTransferred(read);
        return read;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    @Override
    public void close() {
        if (opened) {
            opened = false;
            transferEnded();
        }
        closeQuietly();
    }

    private void closeQuietly() {
        if (response != null) {
            response.close();
            response = null;
        }
        stream = null;
    }
}
