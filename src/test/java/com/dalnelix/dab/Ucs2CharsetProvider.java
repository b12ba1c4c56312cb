package com.dalnelix.dab;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/**
 * The host's part that Android's ICU plays: it answers the charset name "UCS-2" with UTF-16,
 * which the JVM under Robolectric does not know.
 */
public final class Ucs2CharsetProvider extends CharsetProvider {
    @Override
    public Iterator<Charset> charsets() {
        return Collections.singletonList(StandardCharsets.UTF_16).iterator();
    }

    @Override
    public Charset charsetForName(String charsetName) {
        return "UCS-2".equalsIgnoreCase(charsetName) ? StandardCharsets.UTF_16 : null;
    }
}
