package com.ixnenex.droidutils.phone;

import android.net.Uri;

import com.ixnenex.droidutils.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SMS message and related operations
 */
public class Sms {
  // The base Uri, content://sms, represents the table containing all messages.
  public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms/");

  // The sub-directory under content://sms that represents sent messages.
  public static final Uri SMS_SENT_CONTENT_URI = Uri.parse("content://sms/sent/");

  /**
   * The date the message was received.
   */
  public static final String SMS_COLUMN_DATE = "date";

  /**
   * The type of the message. Types: SMS_TYPE_ALL = 0;
   * SMS_TYPE_INBOX = 1; SMS_TYPE_SENT = 2; SMS_TYPE_DRAFT = 3;
   * SMS_TYPE_OUTBOX = 4;  SMS_TYPE_FAILED = 5; SMS_TYPE_QUEUED = 6;
   */
  public static final String SMS_COLUMN_TYPE = "type";

  /**
   * Body (the content) of the message.
   */
  public static final String SMS_COLUMN_BODY = "body";

  /**
   * Represents all messages.
   */
  public static final int SMS_TYPE_ALL = 0;

  /**
   * The type of the message. Received messages.
   */
  public static final int SMS_TYPE_INBOX = 1;

  /**
   * The type of the message. Sent messages.
   */
  public static final int SMS_TYPE_SENT = 2;

  /**
   * The remaining type codes, numbered as in the list on SMS_COLUMN_TYPE.
   */
  public static final int SMS_TYPE_DRAFT = 3;
  public static final int SMS_TYPE_OUTBOX = 4;
  public static final int SMS_TYPE_FAILED = 5;
  public static final int SMS_TYPE_QUEUED = 6;

  String id;
  String threadId;
  
  /**
   * Link to the counterpart message; it lives only in memory, because neither map conversion
   * touches these two fields.
   */
  String originalId;
  String originalThreadId;
  
  /**
   * The no-argument constructor leaves all these at Java defaults, so type, status and errorCode
   * start at 0 and both flags at false until set.
   */
  boolean mms;
  boolean read;
  int type;
  int status;
  int errorCode;
  String originatingAddress;
  String originatingName;
  String body;
  String subject;
  long date;
  long dateSent;
  String createdBy;
  /**
   * Both lists start empty and are never replaced, and getTo and getAttachments return these same
   * instances, so callers, fromMap included, fill them by adding to the returned list.
   */
  List<String> to = new ArrayList<String>();
  List<SmsAttachment> attachments = new ArrayList<SmsAttachment>();

  /**
   * Sets only the sender and the body; everything else keeps its default, with empty recipient and
   * attachment lists.
   */
  public Sms(String originatingAddress, String body) {
    this.originatingAddress = originatingAddress;
    this.body = body;
  }

  public Sms() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getThreadId() {
    return threadId;
  }
  
  public void setThreadId(String threadId) {
    this.threadId = threadId;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }
  
  public int getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public boolean isMms() {
    return mms;
  }

  public void setMms(boolean mms) {
    this.mms = mms;
  }

  public boolean isRead() {
    return read;
  }

  public void setRead(boolean read) {
    this.read = read;
  }

  public String getOriginatingAddress() {
    return originatingAddress;
  }

  public void setOriginatingAddress(String originatingAddress) {
    this.originatingAddress = originatingAddress;
  }

  public String getOriginatingName() {
    return originatingName;
  }

  public void setOriginatingName(String originatingName) {
    this.originatingName = originatingName;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  /**
   * System time stamp. (Milliseconds since 01-01-1970)
   */
  public long getDate() {
    return date;
  }

  public void setDate(long date) {
    this.date = date;
  }
  
  public long getDateSent() {
    return dateSent;
  }

  public void setDateSent(long dateSent) {
    this.dateSent = dateSent;
  }  
  
  public List<String> getTo() {
    return to;
  }

  public List<SmsAttachment> getAttachments() {
    return attachments;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  /**
   * When this is sent/received message, the ID of corresponding original message.
   * @return Sent message ID for received, or received message ID for sent.
   */
  public String getOriginalId() {
    return originalId;
  }

  public void setOriginalId(String originalId) {
    this.originalId = originalId;
  }

  /**
   * When this is sent/received message, the thread ID of corresponding original message.
   * @return Received message thread ID for sent, or sent message thread ID for received 
   */
  public String getOriginalThreadId() {
    return originalThreadId;
  }

  public void setOriginalThreadId(String originalThreadId) {
    this.originalThreadId = originalThreadId;
  }

  @Override
  public String toString() {
    // Shows only body, id, threadId, type and status, with the ints printed as decimals, e.g.
    // body=hi,id=7,threadId=3,type=1,status=0.
    return String.format("body=%s,id=%s,threadId=%s,type=%s,status=%s",
      body, id, threadId, type, status);
  }

  /**
   * Numbers and booleans go in boxed, "to" holds the live list itself rather than a copy, and
   * "attachments" holds the nested map from getAttachmentsMap; the keys are the ones fromMap
   * reads.
   */
  public Map<String, Object> getSmsMap() {
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("id", id);
    data.put("threadId", threadId);
    data.put("type", type);
    data.put("status", status);
    data.put("errorCode", errorCode);
    data.put("mms", mms);
    data.put("read", read);
    data.put("originatingAddress", originatingAddress);
    data.put("originatingName", originatingName);
    data.put("body", body);
    data.put("subject", subject);
    data.put("to", to);
    data.put("attachments", getAttachmentsMap());
    data.put("date", date);
    data.put("createdBy", createdBy);
    return data;
  }

  /**
   * The result is keyed by each attachment's id, so when two attachments share an id only the
   * later one is kept; an empty attachment list gives an empty map.
   */
  public Map<String, Map<String, Object>> getAttachmentsMap() {
    Map<String, Map<String, Object>> data = new HashMap<String, Map<String, Object>>();
    for (SmsAttachment attach: attachments) {
      Map<String, Object> map = new HashMap<String, Object>();
      map.put("id", attach.getId());
      map.put("blobKey", attach.getBlobKey());
      map.put("contentType", attach.getContentType());
      map.put("status", attach.getStatus());
      map.put("statusDetails", attach.getStatusDetails());
      data.put(attach.getId(), map);
    }
    return data;
  }

  /**
   * Rebuilds one attachment from a sub-map shaped like those from getAttachmentsMap, reading id,
   * blobKey, contentType and status only.
   */
  private static SmsAttachment attachmentFromMap(HashMap<String, Object> map) {
    String id = (String)MapUtils.get(map, "id");
    String blobKey = (String)MapUtils.get(map, "blobKey");
    String contentType = (String)MapUtils.get(map, "contentType");
    int status = MapUtils.getInt(map, "status");
    SmsAttachment data = new SmsAttachment();
    data.setId(id);
    data.setBlobKey(blobKey);
    data.setContentType(contentType);
    data.setStatus(status);
    return data;
  }

  /**
   * Scalar fields come through the typed MapUtils getters, while recipients and attachments are
   * rebuilt only when their keys are present.
   */
  public static Sms fromMap(HashMap<String, Object> map) {
    Sms data = new Sms();
    data.setStatus(MapUtils.getInt(map, "status"));
    data.setType(MapUtils.getInt(map, "type"));
    data.setRead(MapUtils.getBoolean(map, "read"));
    data.setMms(MapUtils.getBoolean(map, "mms"));
    data.setDate(MapUtils.getLong(map, "date"));
    data.setBody(MapUtils.getString(map, "body"));
    data.setCreatedBy(MapUtils.getString(map, "createdBy"));
    data.setErrorCode(MapUtils.getInt(map, "errorCode"));
    data.setId(MapUtils.getString(map, "id"));
    data.setThreadId(MapUtils.getString(map, "threadId"));
    data.setOriginatingAddress(MapUtils.getString(map, "originatingAddress"));
    data.setOriginatingName(MapUtils.getString(map, "originatingName"));
    data.setSubject(MapUtils.getString(map, "subject"));

    // Each recipient is stored as its toString, so a non-string entry such as the number 42
    // becomes the text "42".
    List<Object> to_ = (List<Object>) MapUtils.get(map, "to");
    if (to_ != null) {
      for (Object o : to_) {
        data.getTo().add(o.toString());
      }
    }

    // Attachments are added in the map's key iteration order, which for a HashMap need not match
    // the order of the list they came from; each value must be a HashMap or the cast throws
    // ClassCastException.
    Map<String, Object> attachments = (Map<String, Object>)map.get("attachments");
    if (attachments != null) {
      for (String key : attachments.keySet()) {
        SmsAttachment attachment = attachmentFromMap((HashMap<String, Object>)attachments.get(key));
        data.getAttachments().add(attachment);
      }
    }

    return data;
  }

}
