package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.requests.CurrentShowRequest;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SollavoClientTest extends StandInTest {

    @Test
    public void startLoadsTheStationsAndTheirPages() throws Exception {
        assertEquals(SollavoClient.ClientState.LOADED, startClient(false));

        SollavoDataStore store = SollavoDataStore.getInstance();
        List<String> ids = new ArrayList<>();
        for (StationInfo station : store.getStationsInfo()) {
            ids.add(station.getId());
        }
        assertEquals(List.of("s1", "s2", "s3"), ids);
        assertEquals("s1", store.getCurrentStationId());
        assertEquals("Harbour FM", store.getCurrentStationName());
        assertNotNull(store.getClientModel(false).getClientId());

        ClientFeaturesModel features = store.getClientFeatures();
        List<PageModel.Type> tabs = new ArrayList<>();
        for (PageModel page : features.getPagesModel().getTabPages()) {
            tabs.add(page.getType());
        }
        assertEquals(List.of(PageModel.Type.HOME, PageModel.Type.SCHEDULE, PageModel.Type.PODCAST, PageModel.Type.VIDEOS,
                PageModel.Type.ACTIVITY, PageModel.Type.FAVORITES, PageModel.Type.PODCAST_PREMIUM, PageModel.Type.PLAYLIST,
                PageModel.Type.REMINDERS), tabs);
        assertEquals("sub1", features.getPageModel(PageModel.Type.SUBSCRIPTION).getSource());
        assertTrue(features.isFavoriteShowsEnabled());

        // A second station has pages of its own.
        store.setCurrentStation("s2");
        assertEquals(4, features.getPagesModel().getPages().size());
    }

    @Test
    public void aRefusedOrUnansweredStartEndsInError() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        refusing.createContext("/api", exchange -> {
            byte[] body = "{\"status\":1,\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        String url = "http://127.0.0.1:" + refusing.getAddress().getPort();
        try {
            System.setProperty("sollavo.server.url", url);
            assertEquals(SollavoClient.ClientState.ERROR, startClient(false));
        } finally {
            refusing.stop(0);
        }
        // Now nothing listens there at all.
        final Throwable[] failure = {null};
        SollavoDataStore.getInstance().registerListener(new DataStore.ModelsListener() {
            @Override
            public void onModelFetched(String key, Object model) {
            }

            @Override
            public void onModelFetchFailed(String key, Throwable error) {
                failure[0] = error;
            }
        }, SollavoDataStore.CLIENT_NOTIFICATION);
        assertEquals(SollavoClient.ClientState.ERROR, startClient(true));
        assertNotNull(failure[0]);
        assertEquals(0, SollavoDataStore.getInstance().getStationsInfo().length);
    }

    @Test
    public void aRefusedRequestReachesItsFailureCallback() throws Exception {
        startClient(false);
        Answer answer = new Answer().send(new CurrentShowRequest("no-such-station"));
        assertNull(answer.model);
        assertNotNull(answer.error);
        assertTrue(answer.response.contains("\"status\":1"));

        Answer good = new Answer().send(new CurrentShowRequest("s2"));
        assertNull(good.error);
        assertTrue(((com.sollavo.core.models.ShowModel) good.model).getStreamUrl().endsWith("/stream/s2"));
        assertFalse(good.model.dataHash.isEmpty());
    }
}
