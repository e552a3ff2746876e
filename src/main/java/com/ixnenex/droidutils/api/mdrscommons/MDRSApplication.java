/*
 * Models the application configuration returned by the MDRS application endpoint and caches it on
 * the device. It holds branding, help and legal links, sharing texts, billing SKUs, colors and
 * free-form metadata. cache() stores the whole object as JSON in a private SharedPreferences file,
 * together with a save timestamp. instantiateFromCache reads it back and, unless told to ignore
 * expiry, discards it once localCacheDurationInMinutes have passed since that timestamp.
 * getBillingSku and getValueFromMetadata are lookups over the loaded data.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.GsonUtils;
import com.ixnenex.droidutils.StringUtils;

import java.util.List;
import java.util.Map;

public class MDRSApplication {

    private static final String TAG = MDRSApplication.class.getSimpleName();
    private static final String KEY_MDRS_APPLICATION_CACHE = "mdrs_application_cache";
    private static final String KEY_MDRS_APPLICATION_CACHE_TIME = "mdrs_application_cache_time";
    /**
     * Static handle fetched from AppDelegateBase when the class loads, so the delegate must exist
     * before first use. The file is named after the class's simple name and holds both cache keys.
     */
    private static final SharedPreferences preferences = AppDelegateBase.getInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);

    private String name;
    private String displayName;
    private String packageName;
    private String domain;
    private String supportEmail;
    private String gcmSenderId;
    private String logo_url;
    private List<String> welcome_instructions_urls;
    private List<String> setup_instructions_urls;
    private String account_information_url;
    private String faq_url;
    private String support_forum_url;
    private String security_info_url;
    private String privacy_policy_url;
    private String terms_of_service_url;
    private String welcome_email_template;
    private boolean emails_enabled;
    /**
     * Stays null when never set; getBillingSku checks for that before searching.
     */
    private List<BillingSku> billingSkus;
    private String billingDeveloperPayload;
    /**
     * How many minutes a cached copy stays valid. The value is read from the cached JSON itself,
     * so each stored copy carries its own lifetime. With 0, the copy expires as soon as the clock
     * passes the save time.
     */
    private int localCacheDurationInMinutes;
    private int latestProductionVersion;

    private String facebook_share_title;
    private String facebook_share_text;
    private String facebook_share_link;
    private String facebook_share_image_url;

    private String twitter_share_text;
    private String twitter_share_image_url;

    private String reddit_share_url;
    private String google_plus_share_url;
    private String pinterest_share_url;
    private String linkedin_share_url;

    private String default_share_title;
    private String default_share_description;

    private ApplicationColors applicationColors;

    /**
     * Untyped extra values; getValueFromMetadata casts an entry to whatever type the caller
     * assigns it to.
     */
    private Map<String, Object> metadata;

    /**
     * Setup instruction entries keyed by string, held apart from the plain URL list in
     * setup_instructions_urls.
     */
    private Map<String, MDRSSetupInstruction> setup_instructions_urls_new;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public String getLogo_url() {
        return logo_url;
    }

    public void setLogo_url(String logo_url) {
        this.logo_url = logo_url;
    }

    public List<String> getWelcome_instructions_urls() {
        return welcome_instructions_urls;
    }

    public void setWelcome_instructions_urls(List<String> welcome_instructions_urls) {
        this.welcome_instructions_urls = welcome_instructions_urls;
    }

    public List<String> getSetup_instructions_urls() {
        return setup_instructions_urls;
    }

    public void setSetup_instructions_urls(List<String> setup_instructions_urls) {
        this.setup_instructions_urls = setup_instructions_urls;
    }

    public String getAccount_information_url() {
        return account_information_url;
    }

    public void setAccount_information_url(String account_information_url) {
        this.account_information_url = account_information_url;
    }

    public String getFaq_url() {
        return faq_url;
    }

    public void setFaq_url(String faq_url) {
        this.faq_url = faq_url;
    }

    public String getSupport_forum_url() {
        return support_forum_url;
    }

    public void setSupport_forum_url(String support_forum_url) {
        this.support_forum_url = support_forum_url;
    }

    public String getSecurity_info_url() {
        return security_info_url;
    }

    public void setSecurity_info_url(String security_info_url) {
        this.security_info_url = security_info_url;
    }

    public String getPrivacy_policy_url() {
        return privacy_policy_url;
    }

    public void setPrivacy_policy_url(String privacy_policy_url) {
        this.privacy_policy_url = privacy_policy_url;
    }

    public String getTerms_of_service_url() {
        return terms_of_service_url;
    }

    public void setTerms_of_service_url(String terms_of_service_url) {
        this.terms_of_service_url = terms_of_service_url;
    }

    public String getWelcome_email_template() {
        return welcome_email_template;
    }

    public void setWelcome_email_template(String welcome_email_template) {
        this.welcome_email_template = welcome_email_template;
    }

    public boolean isEmails_enabled() {
        return emails_enabled;
    }

    public void setEmails_enabled(boolean emails_enabled) {
        this.emails_enabled = emails_enabled;
    }

    /**
     * Returns the list itself, so changes made by the caller alter this object and anything cached
     * from it afterwards.
     */
    public List<BillingSku> getBillingSkus() {
        return billingSkus;
    }

    public void setBillingSkus(List<BillingSku> billingSkus) {
        this.billingSkus = billingSkus;
    }

    public String getBillingDeveloperPayload() {
        return billingDeveloperPayload;
    }

    public void setBillingDeveloperPayload(String billingDeveloperPayload) {
        this.billingDeveloperPayload = billingDeveloperPayload;
    }

    public int getLocalCacheDurationInMinutes() {
        return localCacheDurationInMinutes;
    }

    public void setLocalCacheDurationInMinutes(int localCacheDurationInMinutes) {
        this.localCacheDurationInMinutes = localCacheDurationInMinutes;
    }

    public int getLatestProductionVersion() {
        return latestProductionVersion;
    }

    public void setLatestProductionVersion(int latestProductionVersion) {
        this.latestProductionVersion = latestProductionVersion;
    }

    public String getFacebook_share_title() {
        return facebook_share_title;
    }

    public void setFacebook_share_title(String facebook_share_title) {
        this.facebook_share_title = facebook_share_title;
    }

    public String getFacebook_share_text() {
        return facebook_share_text;
    }

    public void setFacebook_share_text(String facebook_share_text) {
        this.facebook_share_text = facebook_share_text;
    }

    public String getFacebook_share_link() {
        return facebook_share_link;
    }

    public void setFacebook_share_link(String facebook_share_link) {
        this.facebook_share_link = facebook_share_link;
    }

    public String getFacebook_share_image_url() {
        return facebook_share_image_url;
    }

    public void setFacebook_share_image_url(String facebook_share_image_url) {
        this.facebook_share_image_url = facebook_share_image_url;
    }

    public String getTwitter_share_text() {
        return twitter_share_text;
    }

    public void setTwitter_share_text(String twitter_share_text) {
        this.twitter_share_text = twitter_share_text;
    }

    public String getTwitter_share_image_url() {
        return twitter_share_image_url;
    }

    public void setTwitter_share_image_url(String twitter_share_image_url) {
        this.twitter_share_image_url = twitter_share_image_url;
    }

    public String getReddit_share_url() {
        return reddit_share_url;
    }

    public void setReddit_share_url(String reddit_share_url) {
        this.reddit_share_url = reddit_share_url;
    }

    public String getGoogle_plus_share_url() {
        return google_plus_share_url;
    }

    public void setGoogle_plus_share_url(String google_plus_share_url) {
        this.google_plus_share_url = google_plus_share_url;
    }

    public String getPinterest_share_url() {
        return pinterest_share_url;
    }

    public void setPinterest_share_url(String pinterest_share_url) {
        this.pinterest_share_url = pinterest_share_url;
    }

    public String getLinkedin_share_url() {
        return linkedin_share_url;
    }

    public void setLinkedin_share_url(String linkedin_share_url) {
        this.linkedin_share_url = linkedin_share_url;
    }

    public String getDefault_share_title() {
        return default_share_title;
    }

    public void setDefault_share_title(String default_share_title) {
        this.default_share_title = default_share_title;
    }

    public String getDefault_share_description() {
        return default_share_description;
    }

    public void setDefault_share_description(String default_share_description) {
        this.default_share_description = default_share_description;
    }

    public ApplicationColors getApplicationColors() {
        return applicationColors;
    }

    public void setApplicationColors(ApplicationColors applicationColors) {
        this.applicationColors = applicationColors;
    }

    /**
     * Returns the map itself rather than a copy, so caller edits are visible through
     * getValueFromMetadata.
     */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public Map<String, MDRSSetupInstruction> getSetup_instructions_urls_new() {
        return setup_instructions_urls_new;
    }

    public void setSetup_instructions_urls_new(Map<String, MDRSSetupInstruction> setup_instructions_urls_new) {
        this.setup_instructions_urls_new = setup_instructions_urls_new;
    }

    /**
     * Returns the cached configuration, or null when nothing is stored, the JSON is blank, parsing
     * yields null, or the copy has expired. Passing true skips the expiry check, so any stored
     * copy is returned regardless of age.
     */
    public static MDRSApplication instantiateFromCache(boolean ignoreExpiryTime) {
        String json = preferences.getString(KEY_MDRS_APPLICATION_CACHE, null);
        // A missing timestamp reads as 0, but it is only used when JSON exists, and cache() always
        // writes both together.
        long localCacheTime = preferences.getLong(KEY_MDRS_APPLICATION_CACHE_TIME, 0);

        MDRSApplication mdrsApp = null;
        if (!StringUtils.isBlank(json)) {
            mdrsApp = GsonUtils.from(json, MDRSApplication.class);
            if (mdrsApp != null && !ignoreExpiryTime) {
                // Minutes become milliseconds: minutes * 60 is computed as int, and * 1000L then
                // widens the product to long. For example, a copy saved at 1,000,000 ms with 5
                // minutes gives an expiry of 1,000,000 + 300,000 = 1,300,000 ms.
                localCacheTime = localCacheTime + (mdrsApp.getLocalCacheDurationInMinutes() * 60 * 1000L);
                // Uses a strict comparison, so at exactly the expiry millisecond the copy is still
                // returned, and one millisecond later it is dropped.
                if (System.currentTimeMillis() > localCacheTime)
                    mdrsApp = null;
            }
        }

        return mdrsApp;
    }

    public void cache() {
        // Serializes this object through GsonUtils; instantiateFromCache later parses the same
        // JSON back into a new instance.
        String json = GsonUtils.to(this);
        // JSON and timestamp are written in one edit, so the stored time always belongs to the
        // stored JSON. commit() writes synchronously on the calling thread.
        preferences.edit()
                .putString(KEY_MDRS_APPLICATION_CACHE, json)
                .putLong(KEY_MDRS_APPLICATION_CACHE_TIME, System.currentTimeMillis())
                .commit();
    }

    /**
     * Returns the first SKU whose id equals the argument ignoring case, or null when the list is
     * null or nothing matches. For example, "PRO_MONTHLY" finds an entry stored as "pro_monthly".
     */
    public BillingSku getBillingSku(String billingSku) {
        BillingSku matchedBillingSku = null;
        if(billingSkus != null) {
            for (BillingSku currentSku : billingSkus) {
                // A null argument matches nothing, because equalsIgnoreCase(null) returns false.
                if (currentSku.getSku().equalsIgnoreCase(billingSku)) {
                    matchedBillingSku = currentSku;
                    break;
                }
            }
        }
        return matchedBillingSku;
    }

    /**
     * Returns null when metadata is absent or the key is missing or maps to null. The cast is
     * unchecked, so the type comes from the caller's assignment, and a wrong choice fails with
     * ClassCastException at the caller, not here.
     */
    public <T> T getValueFromMetadata(String key) {
        if (metadata == null)
            return null;

        if (metadata.get(key) == null)
            return null;

        return (T) metadata.get(key);
    }

}
