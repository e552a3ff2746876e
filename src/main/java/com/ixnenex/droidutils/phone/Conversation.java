/*
 * Mutable model of a conversation holding an id, a display name, the last Sms, the recipients and
 * a list of Sms, which can be converted from and to a String-keyed map. fromMap reads id, name,
 * lastMessage and recipients, and builds the Sms and Recipient objects through their own fromMap
 * methods. smsList is neither read from nor written to the map. getConversationMap goes the other
 * way, but it stores the recipients list object itself rather than one map per recipient, and it
 * leaves out lastMessage when that is null.
 */
package com.ixnenex.droidutils.phone;

import com.ixnenex.droidutils.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Conversation {

    private String id;
    private String name;
    private Sms lastMessage;
    private List<Recipient> recipients = new ArrayList<>();
    private List<Sms> smsList = new ArrayList<>();

    public Conversation() {    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Sms getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Sms lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * Returns the backing list itself, so changes made through it alter this conversation.
     */
    public List<Recipient> getRecipients() {
        return recipients;
    }

    public List<Sms> getSmsList() {
        return smsList;
    }

    public void setSmsList(List<Sms> smsList) {
        this.smsList = smsList;
    }

    public static Conversation fromMap(Map<String, Object> map) {
        Conversation conversation = new Conversation();
        conversation.id = (String)MapUtils.get(map, "id");
        conversation.name = (String)MapUtils.get(map, "name");
        final HashMap sms = (HashMap)MapUtils.get(map, "lastMessage");
        // This value is read directly from the map and then iterated, so the map must hold a
        // non-null list of HashMaps under recipients.
        final List<HashMap> recipients = (List<HashMap>)map.get("recipients");
        conversation.lastMessage = Sms.fromMap(sms);
        for (HashMap recipient : recipients)
        {
            Recipient recip = Recipient.fromMap(recipient);
            // Recipients are appended to the list the new object starts with, so their order
            // follows the map's list.
            conversation.recipients.add(recip);
        }
        return conversation;
    }

    public Map<String, Object> getConversationMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("name", name);
        map.put("recipients", recipients);
        final Sms lastMessage = getLastMessage();
        if (lastMessage != null) {
            map.put("lastMessage", lastMessage.getSmsMap());
        }
        return map;
    }
}
