/*
 * Loads the intent's URL in a WebView with JavaScript and DOM storage turned on. The WebViewClient
 * shows a progress bar while each page loads, and it falls back to the page's own title when no
 * title was passed. The view's history is saved with the instance state and restored on recreation
 * instead of loading again. Back steps through that history before it leaves the screen, and retry
 * reloads.
 */
package com.sollavo.v2.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.v2.fragments.BaseFragment;
import com.bralevio.v2.rc.R;

/**
 * The in-app browser: shows one web page (links stay inside, back goes back through the page's
 * history) under the toolbar with its title, above the mini player.
 */
public class WebActivity extends PlayerBaseActivity {
    /**
     * Extra keys written by getWebActivityIntent and read back in onCreate, onContentViewSet and
     * shouldInflateMenu.
     */
    private static final String URL_KEY = "com.sollavo.activities.web.URL";
    private static final String TITLE_KEY = "com.sollavo.activities.web.TITLE";
    private static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.activities.web.ALLOW_LANDSCAPE";
    private static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.activities.web.SHOW_MENU_BUTTON";

    private WebView webView;
    private ProgressBar progress;

    /**
     * The flags are those of ExpandedPlayerActivity.getVideoIntent: whether the page may turn to
     * landscape, whether the toolbar shows the "more" menu, and whether banner ads may show.
     */
    public static Intent getWebActivityIntent(Context context, String url, String title, boolean allowsLandscape,
                                              boolean showMenuButton, boolean enableBanners) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape);
        intent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton);
        intent.putExtra(BaseFragment.ENABLE_BANNERS_KEY, enableBanners);
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing landscape flag reads as false, so the screen is locked to portrait unless the
        // caller allowed landscape; this is set before the layout is built.
        if (!getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The base class calls onContentViewSet from here, which sets the intent's title before
        // the web view is found below.
        setContentView(R.layout.activity_web);
        progress = findViewById(R.id.web_progress);
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With a WebViewClient set, links the user follows load inside this view rather than in
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                // Only when the caller passed no title (null or empty) does the loaded page's own
                // title replace the empty toolbar title.
                if (TextUtils.isEmpty(getIntent().getStringExtra(TITLE_KEY))) {
                    setToolbarTitle(view.getTitle());
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        // restoreState returns null when nothing was restored, so a fresh load happens on first
        // create or on a failed restore; the short-circuit keeps a restored history from being
        // replaced.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(getIntent().getStringExtra(URL_KEY));
        }
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(getIntent().getStringExtra(TITLE_KEY));
    }

    @Override
    protected boolean shouldInflateMenu() {
        // The "more" menu is shown only if the caller asked for it; a missing extra hides it.
        return getIntent().getBooleanExtra(SHOW_MENU_BUTTON_KEY, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the back/forward list that onCreate restores after recreation.
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the screen only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The view is destroyed before the base teardown runs.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected RecyclerView getScrollView() {
        return null;
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
    }

    @Override
    protected void refreshPage(ShowModel activeShow, SongModel activeSong, boolean isLiveShow) {
    }

    @Override
    protected void notifiedModelFetched(String key, Object model) {
    }

    @Override
    protected void notifiedModelFetchFailed(String key, Throwable error) {
    }

    @Override
    protected void retryMainModelRequest() {
        // The error container's retry reloads the current page.
        webView.reload();
    }
}
