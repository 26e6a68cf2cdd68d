/*
 * Tests PushMessagingService and the way TabsBaseActivity handles push extras, with await
 * inherited from StandInTest. Each test first starts SollavoClient and waits for its configuration
 * to load. The first test feeds a data-message intent to the service and follows the resulting
 * notification's intent into the main screen. The other two tests build TabsBaseActivity directly
 * from intents carrying the tab and link extras.
 */
package com.sollavo.core.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.StandInTest;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushMessagingServiceTest extends StandInTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void aPushedMessageBecomesANotificationThatOpensItsTab() throws Exception {
        // A one-element array so the callback lambda can set it.
        final boolean[] loaded = {false};
        SollavoClient.INSTANCE.start(client -> loaded[0] = true, true);
        await(() -> loaded[0]);

        // a data message as Firebase hands it to the app's messaging service
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "m-1")
                .putExtra("title", "Drive Home")
                .putExtra("message", "On air now")
                .putExtra(TabsBaseActivity.SELECTED_TAB, "schedule")
                .putExtra("showid", "drive");
        // The intent goes straight to handleIntent on a service that has only been created.
        Robolectric.buildService(PushMessagingService.class).create().get().handleIntent(push);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Drive Home", shadowOf(notification).getContentTitle().toString());
        // The notification's pending intent is unwrapped to the intent it would start.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TabsBaseActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("drive", opened.getStringExtra("showid"));

        // a tap opens the main screen on the payload's tab
        TabsBaseActivity tabs = Robolectric.buildActivity(TabsBaseActivity.class, opened).setup().get();
        // The tabs adapter is set later than setup, so the test waits for it.
        await(() -> tabs.getTabsMenuAdapter() != null);
        // The type key of the page at the pager's current index must be the one named in the
        // payload.
        assertEquals("schedule", tabs.getTabsMenuAdapter().getPages().get(tabs.getViewPager().getCurrentItem()).getType().getKey());
    }

    @Test
    public void theTabChosenAfterThePushedOneStaysOnAReload() throws Exception {
        final boolean[] loaded = {false};
        SollavoClient.INSTANCE.start(client -> loaded[0] = true, true);
        await(() -> loaded[0]);

        // the main screen opened on a push's tab, then the first tab chosen
        Intent opened = new Intent(app, TabsBaseActivity.class).putExtra(TabsBaseActivity.SELECTED_TAB, "schedule");
        TabsBaseActivity tabs = Robolectric.buildActivity(TabsBaseActivity.class, opened).setup().get();
        await(() -> tabs.getTabsMenuAdapter() != null);
        // Opened on the pushed tab, then moved to the first tab.
        tabs.selectNeededTab(0);

        // the configuration loaded again: the pushed tab is not opened again
        tabs.stateChanged(SollavoClient.INSTANCE);
        assertEquals(0, tabs.getViewPager().getCurrentItem());
    }

    @Test
    public void aPushedLinkOpensItsPostOnAColdStart() throws Exception {
        final boolean[] loaded = {false};
        SollavoClient.INSTANCE.start(client -> loaded[0] = true, true);
        await(() -> loaded[0]);

        // the main screen as a push's notification opens it, its News posts not loaded yet
        Intent opened = new Intent(app, TabsBaseActivity.class)
                .putExtra(TabsBaseActivity.SELECTED_TAB, "activity")
                .putExtra("clickurl", System.getProperty("sollavo.server.url") + "/images/n1.png");
        Robolectric.buildActivity(TabsBaseActivity.class, opened).setup();
        // peek leaves the started activity queued, so getNextStartedActivity on the next line
        // still finds it.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
