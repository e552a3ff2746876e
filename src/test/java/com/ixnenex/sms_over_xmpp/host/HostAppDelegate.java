package com.ixnenex.sms_over_xmpp.host;

import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.sms_over_xmpp.AppDelegate;

/**
 * The app's own Application, started on the host: before the app's onCreate the host gives it a
 * clean, signed-out phone and points its endpoint setting at the server stand-in.
 */
public class HostAppDelegate extends AppDelegate {

    @Override
    public void onCreate() {
        Host.beforeAppCreate(this);
        ManifestProviders.create(this);
        updateMDRSCommonsApiEndpoint(endpoint());
        super.onCreate();
        Host.afterAppCreate(this);
    }

    /** The endpoint setting; subclasses prepare other host states here. */
    protected String endpoint() {
        return Host.server().getUrl();
    }

    /** The server can't be reached: nothing listens on the endpoint. */
    public static class ServerDown extends HostAppDelegate {
        @Override
        protected String endpoint() {
            return Host.closedPortUrl();
        }
    }

    /** The server can't be reached, but a copy of the config was cached on an earlier start. */
    public static class ServerDownConfigCached extends HostAppDelegate {
        @Override
        protected String endpoint() {
            MDRSApplication cached = new MDRSApplication();
            cached.setName("desksms");
            cached.setDisplayName("Cached DeskSMS");
            cached.cache();
            return Host.closedPortUrl();
        }
    }

    /** The server names a newer production version than the installed one. */
    public static class NewerVersionPublished extends HostAppDelegate {
        @Override
        protected String endpoint() {
            Host.server().getApplicationConfig().put("latestProductionVersion", 101);
            return super.endpoint();
        }
    }
}
