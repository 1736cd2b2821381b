/*
 * Opens the desktop mail client with a message addressed to the configured support address. It
 * does nothing when the platform has no mail action.
 */
package com.oe.common.util;

import com.oe.common.services.IPropertyService;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailUtils {
    private static final Logger log = LoggerFactory.getLogger(MailUtils.class);

    public static void sendMailToSupport(String subject, String body) {
        IPropertyService prop = ServiceUtil.get(IPropertyService.class);

        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
            try {
                // URLEncoder turns spaces into '+', which a mailto link shows as a literal plus
                // sign, so they are replaced with %20: "Bug report" becomes "Bug%20report". A
                // missing support.email gives an empty address.
                Desktop.getDesktop().mail(
                        URI.create(String.format("mailto:%s?subject=%s&body=%s",
                                URI.create(prop.getOrDefault("support.email", "")),
                                URI.create(URLEncoder.encode(subject, StandardCharsets.UTF_8).replace("+", "%20")),
                                URI.create(URLEncoder.encode(body, StandardCharsets.UTF_8).replace("+", "%20")))));
            } catch (IOException e) {
                log.error("Error sending support email", e);
            }
        }
    }
}
