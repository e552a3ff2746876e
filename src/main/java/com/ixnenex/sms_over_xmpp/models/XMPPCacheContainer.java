/*
 * Holds two cached XML strings, one for the roster and one for presences, each read and written on
 * its own; either stays null until its setter runs.
 */
package com.ixnenex.sms_over_xmpp.models;

public class XMPPCacheContainer {
    private String rosterCacheXml;
    private String presencesCacheXml;

    public String getRosterCacheXml() {
        return this.rosterCacheXml;
    }
    public void setRosterCacheXml(String rosterCacheXml) {
        this.rosterCacheXml = rosterCacheXml;
    }

    public String getPresencesCacheXml() {
        return this.presencesCacheXml;
    }
    public void setPresencesCacheXml(String presencesCacheXml) {
        this.presencesCacheXml = presencesCacheXml;
    }
}
