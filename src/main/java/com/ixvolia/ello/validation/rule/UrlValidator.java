/*
 * Parses the string with java.net.URL, then checks the parsed protocol and host and also the raw
 * text.
 */
package com.ixvolia.ello.validation.rule;

import android.support.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;

/** An absolute http(s) or ftp URL with a host, e.g. "https://certs.example.org/sbc.pem". */
public class UrlValidator extends RuleBase
{
    @Override
    protected boolean accept(@NonNull String value)
    {
        try {
            URL url = new URL(value);
            String protocol = url.getProtocol();
            return ("http".equals(protocol) || "https".equals(protocol) || "ftp".equals(protocol))
                    && url.getHost() != null && !url.getHost().isEmpty() && !value.matches(".*\\s.*");
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
