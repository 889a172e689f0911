package com.mitavik.subtitleprompter.actor;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;

final class ConnectionAddress {
    final String base;
    final String legacyKey;

    private ConnectionAddress(String base, String legacyKey) {
        this.base = base;
        this.legacyKey = legacyKey;
    }

    static ConnectionAddress parse(String address) throws Exception {
        if (address == null || address.trim().isEmpty())
            throw new IllegalArgumentException("address");
        String source = address.trim();
        if (source.startsWith("subprompter://"))
            source = query(new URI(source), "url");
        if (!source.contains("://"))
            source = "http://" + source;
        URI uri = new URI(source);
        String protocol = uri.getScheme().toLowerCase(Locale.ROOT);
        // getPort is -1 when no port is given, so that passes; an explicit 0 or a value above
        // 65535 is refused.
        if (!protocol.equals("http") && !protocol.equals("https")
                || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getPort() == 0 || uri.getPort() > 65535)
            throw new IllegalArgumentException("address");
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        String base = new URI(protocol, null, host, uri.getPort(), null, null,
                null).toString();
        // The key is kept only if it is exactly 64 hex digits, lowercased; otherwise it is "".
        String legacy = query(uri, "actorKey");
        return new ConnectionAddress(base, legacy.matches("[a-fA-F0-9]{64}")
                ? legacy.toLowerCase(Locale.ROOT) : "");
    }

    /**
     * Returns the decoded value of the first pair whose raw name equals name, or "" when absent;
     * names are not decoded before comparing, and URLDecoder turns + into a space.
     */
    private static String query(URI uri, String name) throws Exception {
        String[] values = (uri.getRawQuery() == null ? ""
                : uri.getRawQuery()).split("&");
        for (String value : values) {
            String[] pair = value.split("=", 2);
            if (pair.length == 2 && pair[0].equals(name))
                return URLDecoder.decode(pair[1], "UTF-8");
        }
        return "";
    }
}
