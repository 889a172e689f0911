package com.mitavik.subtitleprompter.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VideoProxyTest {
    private static final String TAKE = "0123456789abcdef0123456789abcdef";
    private LoopbackPrompter upstream;
    private VideoProxy proxy;
    private volatile boolean enabled = true;
    private volatile String key = LoopbackPrompter.KEY;
    private String host;

    @Before public void start() throws Exception {
        upstream = new LoopbackPrompter();
        proxy = new VideoProxy(() -> new VideoProxy.Target(upstream.base, key), () -> enabled);
        host = "Host: " + proxy.url(TAKE).substring(7, proxy.url(TAKE).indexOf("/api"));
    }

    @After public void stop() {
        proxy.close();
        upstream.close();
    }

    @Test public void relaysOneRangeWithTheKey() throws Exception {
        String answer = LoopbackPrompter.fetch(proxy.url(TAKE), host, "Range: bytes=2-5");
        assertTrue(answer, answer.startsWith("HTTP/1.1 206 "));
        assertTrue(answer, answer.contains("Content-Range: bytes 2-5/20\r\n"));
        assertTrue(answer, answer.endsWith("\r\n\r\n2345"));
        assertTrue(upstream.requests.contains("GET /api/actor/video/" + TAKE + " " + LoopbackPrompter.KEY + " "));
    }

    @Test public void refusals() throws Exception {
        String url = proxy.url(TAKE);
        assertTrue(LoopbackPrompter.fetch(url.replaceFirst("video/[a-f0-9]{32}", "video/" + "f".repeat(32)), host)
                .startsWith("HTTP/1.1 403 "));
        assertTrue(LoopbackPrompter.fetch(url, "Host: example.com").startsWith("HTTP/1.1 403 "));
        assertTrue(LoopbackPrompter.fetch(url, host, "Origin: http://example.com").startsWith("HTTP/1.1 403 "));
        assertTrue(LoopbackPrompter.fetch(url, host, "Range: bytes=0-1,4-5").startsWith("HTTP/1.1 416 "));
        enabled = false;
        assertTrue(LoopbackPrompter.fetch(url, host).startsWith("HTTP/1.1 403 "));
        enabled = true;
        key = "";
        assertTrue(LoopbackPrompter.fetch(url, host).startsWith("HTTP/1.1 403 "));
        assertEquals(0, upstream.requests.size());
        assertEquals("", proxy.url("not-a-take"));
    }
}
