/*
 * Reads, sends and stores SMS and MMS messages through the Android telephony content providers and
 * SmsManager, turning provider rows into Sms, Conversation and Recipient objects. Incoming
 * broadcasts become Sms objects through parse. Outgoing messages go through sendSms, which either
 * sends text parts and waits on a latch for each part's sent broadcast, or builds an MMSMessage
 * for MmsUtils. Queries read rows from the sms and mms tables, and each MMS row gets a second
 * lookup of its part and addr tables. The provider stores MMS dates in seconds and SMS dates in
 * milliseconds, so the MMS date filters divide millisecond bounds by 1000 and getSMSList scales
 * MMS dates back up.
 */
package com.ixnenex.droidutils.phone;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.util.Pair;

import com.google.android.mms.pdu_alt.CharacterSets;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.BitmapUtils;
import com.ixnenex.droidutils.LongUtils;
import com.ixnenex.droidutils.StreamUtil;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.contacts.ContactsUtil;
import com.ixnenex.droidutils.db.CursorUtil;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.mms.MMSApnSettings;
import com.ixnenex.droidutils.phone.mms.klinker.MMSMessage;
import com.ixnenex.droidutils.phone.mms.klinker.Settings;
import com.ixnenex.droidutils.threading.ThreadUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SmsUtils {

	/**
	 * Logger used by the query helpers. They log caught provider and stream errors and then return
	 * their partial or default result instead of rethrowing.
	 */
	private static final Logger logger = AppDelegateBase.getInstance().getLogger(SmsUtils.class.getSimpleName());

	/**
	 * Turns an SMS-received broadcast into Sms objects. An intent with the TEST_SMS_RECEIVED
	 * action yields one Sms built from its "from" and "body" extras. Otherwise each PDU in the
	 * "pdus" extra becomes its own Sms, so a long message that arrives in three PDUs gives three
	 * entries that are not joined. Returns null, not an empty list, when the extra is missing, so
	 * callers must check for null.
	 */
	public static List<Sms> parse(Intent intent) {

		List<Sms> result = new ArrayList<Sms>();

		// equals is called on the action, so the intent must carry a non-null action.
		if (intent.getAction().equals(SmsUtils.TEST_SMS_RECEIVED)) {
			// unit test!
			String from = intent.getStringExtra("from");
			String body = intent.getStringExtra("body");

			Sms sms = new Sms(from, body);
			result.add(sms);
			return result;
		}

		// The PDUs arrive in this extra as an Object array whose elements are byte arrays, which
		// parsePdus casts one by one.
		Serializable pdusObject = intent.getSerializableExtra("pdus");

		if (pdusObject == null) {
			logger.e(new Exception("No pdus provided in smsIntent"));
			return null;
		}

		SmsMessage[] messages = parsePdus((Object[]) pdusObject);

		for (int i = 0; i < messages.length; i++) {

			SmsMessage message = messages[i];

			// Only the body, the sender and the PDU timestamp are copied; thread id, read flag and
			// type keep the Sms defaults.
			Sms sms = new Sms();
			sms.setBody(message.getMessageBody());
			sms.setOriginatingAddress(message.getOriginatingAddress());
			sms.setDateSent(message.getTimestampMillis());

			result.add(sms);

		}

		return result;

	}

	/**
	 * Copies each element into a byte[][] and decodes each with the single-argument createFromPdu,
	 * whose deprecation warning is suppressed here. An element that is not a byte[] fails with
	 * ClassCastException.
	 */
	@SuppressWarnings("deprecation")
	private static SmsMessage[] parsePdus(Object[] pdusObj) {
		byte[][] pdus = new byte[pdusObj.length][];
		for (int i = 0; i < pdusObj.length; i++) {
			pdus[i] = (byte[]) pdusObj[i];
		}

		SmsMessage[] messages = new SmsMessage[pdus.length];
		for (int i = 0; i < messages.length; i++) {
			messages[i] = SmsMessage.createFromPdu(pdus[i]);
		}

		return messages;
	}

	private static final Random RANDOM = new Random();

	/**
	 * Sends the message and retries after ThreadUtils.sleep(30), recursing with retry + 1. Only
	 * failures with a non-blank reason are retried; a failure with a blank reason is returned at
	 * once. Starting at retry = 0, attempts run at retry 0, 1, 2, 3 and 4, so at most five sends
	 * happen. A RuntimeException thrown by sendSms is not caught here.
	 */
	public static SmsSendResult sendSmsWithRetry(Sms sms, int retry) {

		SmsSendResult sendResult = sendSms(sms);

		if (sendResult.isSent()) {
			return sendResult;
		}

		if (StringUtils.isBlank(sendResult.getReason())) {
			return sendResult;
		}

		if (retry <= 3) {
			ThreadUtils.sleep(30);
			return sendSmsWithRetry(sms, retry + 1);
		} else {
			// Only the final failure is logged; the earlier failed attempts are retried without
			// logging.
			logger.e(new Exception(sendResult.getReason()));
			return sendResult;
		}

	}

	/**
	 * Send SMS/MMS (automatically determined based on number of recipients)
	 */
	public static SmsSendResult sendSms(Sms sms) {

		// An empty recipient list throws an exception instead of returning a failed result, so
		// callers of sendSmsWithRetry see the exception too.
		if (sms.getTo().size() == 0)
			throw new RuntimeException("No to list");

		// Plain SMS is used only when the message is not flagged as MMS and has exactly one
		// recipient; a flagged message, or two or more recipients, takes the MMS branch below.
		if (!sms.isMms() && sms.getTo().size() <= 1) {

			final Context context = AppDelegateBase.getInstance().getApplicationContext();

			SmsManager smsManager = SmsManager.getDefault();
			final String message = sms.getBody();

			// divideMessage splits the body into parts that fit one SMS each. The latch, the
			// result array and the PendingIntent list are all sized by this count, so each part
			// reports into its own slot.
			final ArrayList<String> messages = smsManager.divideMessage(message);

			// The receiver counts this down once per part, so await returns true only after every
			// part has reported a sent result.
			final CountDownLatch countDownLatch = new CountDownLatch(messages.size());

			final SmsSendResult[] operationResults = new SmsSendResult[messages.size()];

			final ArrayList<PendingIntent> sentPIList = new ArrayList<>(messages.size());

			// Each PendingIntent uses the part index as its request code. PendingIntents are
			// matched by their intent with extras ignored, so without distinct request codes all
			// parts would share one intent and report the same index.
			for (int i = 0; i < operationResults.length; i++) {

				Intent sentIntent = new Intent(SMS_SENT_INTENT_ACTION);
				sentIntent.putExtra("operationResultsIndex", i);

				PendingIntent sentPI = PendingIntent.getBroadcast(context, i, sentIntent, 0);
				sentPIList.add(sentPI);

			}

			// The receiver runs on its own HandlerThread, so its callbacks can still arrive while
			// this thread blocks on countDownLatch.await, even when sendSms runs on the main
			// thread.
			HandlerThread handlerThread = new HandlerThread("sentBroadcastReceiverThread");
			handlerThread.start();
			Looper workerLooper = handlerThread.getLooper();
			Handler workerHandler = new Handler(workerLooper);

			// Maps the result code of each sent broadcast to an SmsSendResult in the slot given by
			// the intent's index extra; unknown codes become "SmsManager.UNKNOWN". A missing index
			// throws on the worker thread instead of counting down.
			final BroadcastReceiver sentBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					int operationResultsIndex = intent.getIntExtra("operationResultsIndex", -1);
					if (operationResultsIndex == -1) {
						throw new RuntimeException("operationResultsIndex came empty to sentBroadcastReceiver");
					}

					// getResultCode is the code SmsManager set when it fired this part's
					// PendingIntent; Activity.RESULT_OK means the part was sent.
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						operationResults[operationResultsIndex] = new SmsSendResult(true);
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						operationResults[operationResultsIndex] = new SmsSendResult(false, "SmsManager.RESULT_ERROR_GENERIC_FAILURE");
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						operationResults[operationResultsIndex] = new SmsSendResult(false, "SmsManager.RESULT_ERROR_NO_SERVICE");
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						operationResults[operationResultsIndex] = new SmsSendResult(false, "SmsManager.RESULT_ERROR_NULL_PDU");
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						operationResults[operationResultsIndex] = new SmsSendResult(false, "SmsManager.RESULT_ERROR_RADIO_OFF");
						break;
					case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
						operationResults[operationResultsIndex] = new SmsSendResult(false, "SmsManager.RESULT_ERROR_LIMIT_EXCEEDED");
						break;
					case SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE:
						operationResults[operationResultsIndex] = new SmsSendResult(false, "SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE");
						break;
					default:
						operationResults[operationResultsIndex] = new SmsSendResult(false, "SmsManager.UNKNOWN");
						break;
					}

					countDownLatch.countDown();

				}
			};

			// The receiver is registered before any send call, so no sent broadcast can arrive
			// before it exists. The finally block unregisters it on every exit path.
			context.registerReceiver(sentBroadcastReceiver, new IntentFilter(SMS_SENT_INTENT_ACTION), null, workerHandler);

			try {

				// The loop body runs exactly once, because this branch only accepts a single
				// recipient.
				for (String to : sms.getTo()) {

					// A multipart body passes the whole PendingIntent list, so each part fires
					// with its own index. A single-part body sends the original string with the
					// first intent.
					if (messages.size() > 1) {
						smsManager.sendMultipartTextMessage(to, null, messages, sentPIList, null);
					} else {
						smsManager.sendTextMessage(to, null, message, sentPIList.get(0), null);
					}

				}

				// Waits up to 120 seconds for all parts. On timeout the partial results are
				// dropped and a timeout failure is returned, after finally has unregistered the
				// receiver and stopped the thread.
				boolean success = countDownLatch.await(120, TimeUnit.SECONDS);

				if (!success) {

					return new SmsSendResult(false, "Sending message has timed out.. No response in 120 seconds.");

				}

			} catch (InterruptedException e) {
				// interrupted while waiting: the results are incomplete, so the send counts as failed
				Thread.currentThread().interrupt();
				return new SmsSendResult(false, e.toString());
			} catch (Exception e) {
				// Any exception from the send calls becomes a failed result carrying the exception
				// text. sendSmsWithRetry retries it because that reason is not blank.
				return new SmsSendResult(false, e.toString());
			} finally {
				context.unregisterReceiver(sentBroadcastReceiver);
				handlerThread.quit();
			}

			// Reached only after every part has reported, so no slot is null. The first failing
			// part sets the returned reason: parts OK, NO_SERVICE, OK return the NO_SERVICE
			// result.
			SmsSendResult failedResult = null;
			for (SmsSendResult thisResult : operationResults) {
				if (!thisResult.isSent()) {
					failedResult = thisResult;
					break;
				}
			}

			if (failedResult != null) {
				return failedResult;
			}

			SmsSendResult result = new SmsSendResult(true);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// for Android 4.4+, the default sms app is responsible to insert messages to SentBox
				// so only will save messages if Android < 4.4
				insert2SentBox(sms);
			}
			
			return result;

		} else {

			// Without carrier MMS settings nothing can be sent, so a failed result with a message
			// for the user is returned. That reason is not blank, so sendSmsWithRetry retries it.
			if (MMSApnSettings.Instance.isEmpty()) {
				SmsSendResult result = new SmsSendResult();
				result.setSent(false);
				result.setReason("We were unable to automatically determine MMS Settings for your carrier. You can enter your MMS Settings manually in the app by going to Settings -> MMS Settings screen. Please contact us for more information.");
				return result;
			}

			MMSMessage mms = new MMSMessage();

			// Numbers are normalized with PhoneNumberUtils before they are set on the MMS; one
			// recipient uses setAddress and several use setAddresses.
			if (sms.getTo().size() == 1) {
				mms.setAddress(PhoneNumberUtils.normalizeNumber(sms.getTo().get(0)));
			} else {
				List<String> nums = new ArrayList<>();
				for (String num : sms.getTo()) {
					nums.add(PhoneNumberUtils.normalizeNumber(num));
				}
				mms.setAddresses(nums.toArray(new String[] {}));
			}

			mms.setText(sms.getBody());

			// Delivery reports and splitting are off, and group mode is on only for more than one
			// recipient. MMSC, proxy and port come from the shared MMSApnSettings instance.
			Settings mmsSettings = new Settings();
			mmsSettings.setDeliveryReports(false);
			mmsSettings.setMmsc(MMSApnSettings.Instance.getMMSC());
			mmsSettings.setPort(String.valueOf(MMSApnSettings.Instance.getProxyPort()));

			mmsSettings.setGroup(sms.getTo().size() > 1);
			mmsSettings.setProxy(MMSApnSettings.Instance.getProxy());
			mmsSettings.setSplit(false);

			mms.setMmsSettings(mmsSettings);

			// The MMS result is returned unchanged; this branch writes nothing to the sent box.
			return MmsUtils.sendMMS(mms);

		}

	}

	/**
	 * Action shared by the PendingIntents and the receiver's IntentFilter in sendSms; both must
	 * use the same string for results to reach the receiver.
	 */
	private static final String SMS_SENT_INTENT_ACTION = "com.mdrsoftware.intents.sms_sent";
	/**
	 * Action that parse checks to build a test Sms from plain "from" and "body" extras instead of
	 * PDUs.
	 */
	public static final String TEST_SMS_RECEIVED = "com.mdrsoftware.intents.testsmsreceived";

	/**
	 * Saves the sent SMS to the sent box, as older Android versions don't do it automatically
	 */
	public static void insert2SentBox(Sms sms) {

		AppDelegateBase app = AppDelegateBase.getInstance();

		String to = StringUtils.Csv(sms.getTo());
				
	    ContentValues v = new ContentValues();
	    v.put("address", to);

	    v.put("body", sms.getBody());

	    v.put("date", sms.getDate());

	    app.getApplicationContext().getContentResolver().insert( Uri.parse("content://sms/sent"), v);

	}

	/**
	 * Get the maximum thread_id, _id by body text
	 * 
	 * @return Pair of Thread ID and Message ID
	 */
	public static Pair<Long, Long> getMaxThreadIdSmsIdPair(Uri content_uri, String body) {

		AppDelegateBase app = AppDelegateBase.getInstance();

		Cursor cursor = null;
		Pair<Long, Long> result = null;

		try {

			// The projection is an aggregate expression, so the query returns one row: the highest
			// _id among messages whose body equals the argument. SQLite takes thread_id from that
			// same row. The pair is (thread id, message id), and it is null when no row comes back
			// or the query throws.
			cursor = app.getContentResolver().query(content_uri, new String[] {"MAX(_id) as _id, thread_id"}, "body=?", new String[] { body }, null);
			
			if (cursor.moveToNext()) {
				long max_Sms_Id = CursorUtil.GetLong(cursor, "_id");
				long thread_id = CursorUtil.GetLong(cursor, "thread_id");
				result = new Pair<Long, Long>(thread_id, max_Sms_Id);
			}

		} catch (Exception e) {
			logger.e(e);
		} finally {
			CursorUtil.CloseQuitely(cursor);
		}

		return result;

	}
	
	/**
	 * The shorter overloads pass a null sort order and isMms = false.
	 */
	public static List<Sms> getSMSList(Uri content_uri, String where, String[] selectionArgs) {
		return getSMSList(content_uri, where, selectionArgs, null);
	}
	
	public static List<Sms> getSMSList(Uri content_uri, String where, String[] selectionArgs, String sortOrder) {
		return getSMSList(content_uri, where, selectionArgs, sortOrder, false);
	}

	/**
	 * Get SMS List
	 */
	public static List<Sms> getSMSList(final Uri content_uri, final String where, final String[] selectionArgs, final String sortOrder, boolean isMms) {

		List<Sms> result = new ArrayList<Sms>();

		Cursor cursor = null;

		try {
			
			AppDelegateBase app = AppDelegateBase.getInstance();
						
			// A null projection returns every column, which getSmsFromCursor needs because it
			// reads many columns by name. With isMms, rows with a blank body and no image
			// attachments are skipped. Their dates are scaled to milliseconds, so 1234567890
			// becomes 1234567890000. A null cursor or a failed query is logged, and the method
			// returns an empty or partial list, never null.
			cursor = app.getContentResolver().query(content_uri, null, where, selectionArgs, sortOrder);
			
			if (cursor != null) {
	
				while (cursor.moveToNext()) {
	
					Sms thisSms = getSmsFromCursor(cursor, isMms);
					if (isMms) {
						if (StringUtils.isBlank(thisSms.getBody()) && thisSms.getAttachments().size() == 0)
							continue;
						thisSms.setDate(thisSms.getDate() * 1000); //mms from provider is in seconds, we need in millis
					}
					result.add(thisSms);

				}

			} else {
				logger.e(new Exception("Cursor is null for uri = " + content_uri.toString()));
			}

		} catch (Exception e) {
			logger.e(e);
		} finally {
			CursorUtil.CloseQuitely(cursor);
		}

		return result;

	}
	
	/**
	 * Using where clause -> type IN (inbox, sent) AND thread_id = ? AND date > ?, sorted by date
	 * @param beginMillis - These queries take a long time. This will limit the amount of data queried.
	 */
	public static List<Sms> getSmsListByThreadId(final String threadId, final long beginMillis, final int limit) {

		// Runs three separate queries: SMS inbox and sent rows by type, MMS inbox, and MMS sent.
		// Each uses the same "date DESC LIMIT n" order, so up to three times limit messages can
		// come back. The SMS filter compares beginMillis, while the MMS filters compare
		// beginSeconds; 1234567890123 ms becomes 1234567890 s. The result lists SMS first, then
		// MMS inbox, then MMS sent, and is not sorted as a whole.
		List<Sms> result = new ArrayList<>();

		try {

			Uri sms_uri = Uri.parse("content://sms");
			Uri mms_inbox_uri = Uri.parse("content://mms/inbox");
			Uri mms_sent_uri = Uri.parse("content://mms/sent");
			
			// The inbox and sent types are joined by StringUtils.Csv into the IN list, so rows of
			// any other type are left out.
			Integer[] types = { Telephony.Sms.MESSAGE_TYPE_INBOX, Telephony.Sms.MESSAGE_TYPE_SENT };
			String typesCsv = StringUtils.Csv(types);

			long beginSeconds = beginMillis / 1000; //mms returns date in seconds
			
			String sort = String.format("date DESC LIMIT %s", limit);
			
			List<Sms> thisSmsList = getSMSList(sms_uri, String.format("type IN (%s) AND thread_id=? AND date > ?", typesCsv), new String[] { threadId, String.valueOf(beginMillis) }, sort);
			List<Sms> thisMmsListInbox = getSMSList(mms_inbox_uri, "thread_id=? AND date > ?", new String[] { threadId, String.valueOf(beginSeconds) }, sort, true);
			List<Sms> thisMmsListSent = getSMSList(mms_sent_uri, "thread_id=? AND date > ?", new String[] { threadId, String.valueOf(beginSeconds) }, sort, true);

			result.addAll(thisSmsList);
			
			for (Sms thisMms : thisMmsListInbox) {
				// getSmsFromCursor does not read a type for MMS rows, so the type and MMS flag are
				// set here from the box each list came from.
				thisMms.setType(Telephony.Sms.MESSAGE_TYPE_INBOX);
				thisMms.setMms(true);
				result.add(thisMms);
			}
			
			for (Sms thisMms : thisMmsListSent) {
				thisMms.setType(Telephony.Sms.MESSAGE_TYPE_SENT);
				thisMms.setMms(true);
				result.add(thisMms);
			}

		} catch (Exception e) {
			logger.e(e);
		}
		
		return result;

	}

	public static List<Sms> getAllSmsList(final long beginMillis, final int limit) {

		// Uses the same three-query merge as getSmsListByThreadId but without the thread filter,
		// so limit applies to each query across all threads. Caught errors are logged and the list
		// built so far is returned.
		List<Sms> result = new ArrayList<>();

		try {

			Uri sms_uri = Uri.parse("content://sms");
			Uri mms_inbox_uri = Uri.parse("content://mms/inbox");
			Uri mms_sent_uri = Uri.parse("content://mms/sent");
			
			Integer[] types = { Telephony.Sms.MESSAGE_TYPE_INBOX, Telephony.Sms.MESSAGE_TYPE_SENT };
			String typesCsv = StringUtils.Csv(types);

			long beginSeconds = beginMillis / 1000; //mms returns date in seconds
			
			String sort = String.format("date DESC LIMIT %s", limit);
			
			List<Sms> thisSmsList = getSMSList(sms_uri, String.format("type IN (%s) AND date > ?", typesCsv), new String[] { String.valueOf(beginMillis) }, sort);
			List<Sms> thisMmsListInbox = getSMSList(mms_inbox_uri, "date > ?", new String[] { String.valueOf(beginSeconds) }, sort, true);
			List<Sms> thisMmsListSent = getSMSList(mms_sent_uri, "date > ?", new String[] { String.valueOf(beginSeconds) }, sort, true);

			result.addAll(thisSmsList);
			
			for (Sms thisMms : thisMmsListInbox) {
				thisMms.setType(Telephony.Sms.MESSAGE_TYPE_INBOX);
				thisMms.setMms(true);
				result.add(thisMms);
			}
			
			for (Sms thisMms : thisMmsListSent) {
				thisMms.setType(Telephony.Sms.MESSAGE_TYPE_SENT);
				thisMms.setMms(true);
				result.add(thisMms);
			}

		} catch (Exception e) {
			logger.e(e);
		}
		
		return result;

	}

	/**
	 * Map with thread ID as Key and List of unread message IDs as value
	 */
	public static Map<String, List<String>> getUnreadConversations() {

		// Maps each thread id to its unread message ids from the SMS and MMS inboxes. Both cursors
		// use the same projection, so MergeCursor can read them as one sequence, SMS rows first.
		// Ids from both tables go into the same list, so one thread's list can mix SMS and MMS _id
		// values. On failure the map built so far is returned.
		Map<String, List<String>> result = new HashMap<String, List<String>>();

		Uri sms_inbox_uri = Uri.parse("content://sms/inbox");
		Uri mms_inbox_uri = Uri.parse("content://mms/inbox");
		String[] projection = new String[] { "_id", "thread_id" };

		Cursor sms_cursor = null, mms_cursor = null, cursor = null;

		AppDelegateBase app = AppDelegateBase.getInstance();

		try {

			sms_cursor = app.getContentResolver().query(sms_inbox_uri, projection, "read = 0", null, null);
			mms_cursor = app.getContentResolver().query(mms_inbox_uri, projection, "read = 0", null, null);

			cursor = new MergeCursor(new Cursor[] { sms_cursor, mms_cursor });

			while (cursor.moveToNext()) {

				// Both values are read as longs and turned into strings, so the map keys have the
				// same string form as the thread ids on Sms objects.
				String thread_id = String.valueOf(CursorUtil.GetLong(cursor, "thread_id"));
				String message_id = String.valueOf(CursorUtil.GetLong(cursor, "_id"));

				List<String> currentMessageIds = null;

				if (result.containsKey(thread_id)) {
					currentMessageIds = result.get(thread_id);
				} else {
					currentMessageIds = new ArrayList<String>();
					result.put(thread_id, currentMessageIds);
				}

				currentMessageIds.add(message_id);

			}

		} catch (Exception e) {
			logger.e(e);
		} finally {
			// The finally block closes the merged cursor and both source cursors.
			CursorUtil.CloseQuitely(sms_cursor);
			CursorUtil.CloseQuitely(mms_cursor);
			CursorUtil.CloseQuitely(cursor);
		}

		return result;

	}

	/**
	 * Unread SMS are filtered by beginMillis and unread MMS by beginSeconds. getSMSList scales MMS
	 * dates to milliseconds, so both lists share one scale and can be sorted together. rhs is
	 * compared against lhs, which puts the newest first.
	 */
	public static List<Sms> getUnreadSmsList(long beginMillis) {

		Uri sms_inbox_uri = Uri.parse("content://sms/inbox");
		Uri mms_inbox_uri = Uri.parse("content://mms/inbox");

		List<Sms> result = new ArrayList<Sms>();

		long beginSeconds = beginMillis / 1000; //mms returns date in seconds

		List<Sms> unreadSmsList = getSMSList(sms_inbox_uri, "read = 0 AND date > ?", new String[] { String.valueOf(beginMillis) }, "date DESC", false);
		List<Sms> unreadMmsList = getSMSList(mms_inbox_uri, "read = 0 AND date > ?", new String[] { String.valueOf(beginSeconds) }, "date DESC", true);
		result.addAll(unreadSmsList);
		result.addAll(unreadMmsList);

		Collections.sort(result, new Comparator<Sms>() {

			@Override
			public int compare(Sms lhs, Sms rhs) {
				return LongUtils.compare(rhs.getDate(), lhs.getDate());
			}

		});

		return result;
	}

	/**
	 * Adds the count(_id) of the SMS inbox to that of the MMS inbox. The SMS filter compares
	 * milliseconds and the MMS filter compares seconds. Each aggregate query returns a single row,
	 * read at column 0.
	 */
	public static int getTotalUnreadSmsCount(long beginMillis) {

		int result = 0;

		Uri sms_inbox_uri = Uri.parse("content://sms/inbox");
		Uri mms_inbox_uri = Uri.parse("content://mms/inbox");

		String[] projection = new String[] { "count(_id)" };

		Cursor sms_cursor = null, mms_cursor = null;

		String WHERE = "read = 0 AND date > " + beginMillis;

		AppDelegateBase app = AppDelegateBase.getInstance();

		try {

			sms_cursor = app.getContentResolver().query(sms_inbox_uri, projection, WHERE, null, null);

			if (sms_cursor.moveToNext()) {
				result += sms_cursor.getInt(0);
			}

			// The SMS cursor is closed and set to null before the MMS query, so the finally block
			// does not close it again.
			CursorUtil.CloseQuitely(sms_cursor);
			sms_cursor = null;

			mms_cursor = app.getContentResolver().query(mms_inbox_uri, projection, "read = 0 AND date > ?", new String[] { String.valueOf(beginMillis / 1000) }, null); //mms date in seconds

			if (mms_cursor.moveToNext()) {
				result += mms_cursor.getInt(0);
			}

		} catch (Exception e) {
			logger.e(e);
		} finally {
			CursorUtil.CloseQuitely(sms_cursor);
			CursorUtil.CloseQuitely(mms_cursor);
		}

		return result;
	}

	private static Sms getSmsFromCursor(Cursor cursor, boolean isMms) {

		// Builds an Sms from the current cursor row. The address prefers the number stored in
		// contacts and falls back to the normalized raw address. For MMS, the addr lookup that
		// follows can replace it with the FROM address. SMS rows give status, type, body and error
		// code directly. MMS rows get body, attachments, sender and recipients from the part and
		// addr tables, looked up by message id.
		Sms thisSms = new Sms();

		// sms msg
		long remoteMessageId = CursorUtil.GetLong(cursor, "_id");
		long remoteThreadId = CursorUtil.GetLong(cursor, "thread_id");
		thisSms.setId(String.valueOf(remoteMessageId));
		thisSms.setThreadId(String.valueOf(remoteThreadId));

		thisSms.setDate(CursorUtil.GetLong(cursor, "date"));
		thisSms.setDateSent(CursorUtil.GetLong(cursor, "date_sent"));

		String address = CursorUtil.GetString(cursor, "address");
		if (!StringUtils.isBlank(address)) {
			String contactsDBPhoneNumber = ContactsUtil.getNormalizedPhoneNumberFromContactsDB(address);

			String origAddress = StringUtils.isBlank(contactsDBPhoneNumber) ? PhoneNumberUtils.normalizeNumber(address) : contactsDBPhoneNumber;

			thisSms.setOriginatingAddress(origAddress);
		}

		thisSms.setRead(CursorUtil.GetInt(cursor, "read") == 1);

		if (isMms) {

			populateMMSParts(thisSms, thisSms.getId());
			populateMMSAddresses(thisSms, thisSms.getId());

		} else {

			thisSms.setStatus(CursorUtil.GetInt(cursor, "status"));
			thisSms.setType(CursorUtil.GetInt(cursor, "type"));
			thisSms.setBody(CursorUtil.GetString(cursor, "body"));
			thisSms.setErrorCode(CursorUtil.GetInt(cursor, "error_code"));

		}

		return thisSms;

	}

	/**
	 * Reads the parts of one MMS by mid. Text parts are added to the body in cursor order. A part
	 * with a _data path is read as a stream through getMmsText; otherwise its inline text column
	 * is used. Image parts of the listed types are decoded, re-encoded and attached, and other
	 * content types are ignored. Errors are logged, and the parts read before the error are kept.
	 */
	private static void populateMMSParts(Sms sms, final String thisMessageId) {

		Cursor cursor = null;
		try {

			Uri uri = Uri.parse("content://mms/part");
			AppDelegateBase app = AppDelegateBase.getInstance();
			cursor = app.getContentResolver().query(uri, null, "mid=?", new String[] { thisMessageId }, null);

			while (cursor.moveToNext()) {
				String partId = cursor.getString(cursor.getColumnIndex("_id"));
				String contentType = cursor.getString(cursor.getColumnIndex("ct"));
				if ("text/plain".equals(contentType)) {
					String thisData = cursor.getString(cursor.getColumnIndex("_data"));
					
					final String body;
					if (!StringUtils.isBlank(thisData)) {
						// implementation of this method below
						body = getMmsText(partId);
					} else {
						body = cursor.getString(cursor.getColumnIndex("text"));
					}
					
					// A null body counts as empty, so two text parts "a" and "b" give the body
					// "ab".
					sms.setBody((sms.getBody() != null ? sms.getBody() : "") + body);

				} else if ("image/jpeg".equals(contentType) || "image/bmp".equals(contentType) || "image/gif".equals(contentType) || "image/jpg".equals(contentType)
						|| "image/png".equals(contentType)) {
					// getMmsImage returns null when decoding fails, and that part is then skipped.
					byte[] bytes = getMmsImage(partId);
					if (bytes != null) {

						SmsAttachment attachment = new SmsAttachment();
						// The attachment id is "A" plus the part id, and the blob key is built
						// from that id, so part 42 gives id "A42" and key
						// "sms-attachments/A42.png" whatever its content type.
						attachment.setId("A" + partId);
						attachment.setBlobKey(String.format("sms-attachments/%s.png", attachment.getId()));
						attachment.setContentType(contentType);
						attachment.setContent(bytes);
						attachment.setStatus(0);

						sms.getAttachments().add(attachment);

					}
				}

			}

		} catch (Exception e) {
			logger.e(e);
		} finally {
			StreamUtil.CloseQuietly(cursor);
		}

	}
	
	private static void populateMMSAddresses(Sms sms, final String mmsMessageId) {

		// Reads the addr rows of one MMS. Blank addresses and the literal "insert-address-token"
		// are skipped. Each remaining address is replaced by its contacts-database form when one
		// exists, then normalized. FROM sets the sender; TO, CC, BCC and type 121 go to the
		// recipient list; any other type is logged and dropped. If there are several FROM rows,
		// the last one wins.
		Cursor cursor = null;
		try {

			Uri uri = Uri.parse("content://mms/" + mmsMessageId + "/addr");
			AppDelegateBase app = AppDelegateBase.getInstance();
			cursor = app.getContentResolver().query(uri, null, "msg_id=?", new String[] { mmsMessageId }, null);

			while (cursor.moveToNext()) {

				int type = CursorUtil.GetInt(cursor, "type");

				String address = CursorUtil.GetString(cursor, "address");
				
				if (StringUtils.isBlank(address))
					continue;
				
				if (address.equalsIgnoreCase("insert-address-token"))
					continue;

				//attempt to match with contact
				String contactsDBPhoneNumber = ContactsUtil.getNormalizedPhoneNumberFromContactsDB(address);
				if (!StringUtils.isBlank(contactsDBPhoneNumber)) address = contactsDBPhoneNumber;
				
				address = PhoneNumberUtils.normalizeNumber(address);

				if (type == PduHeaders.FROM) {
					sms.setOriginatingAddress(address);
				} else if (type == PduHeaders.TO || type == 121 ||type == PduHeaders.CC ||type == PduHeaders.BCC) {
					sms.getTo().add(address);
				} else {
					logger.e(new Exception("unknown mms address type " + type));
				}

			}

		} catch (Exception e) {
			logger.e(e);
		} finally {
			StreamUtil.CloseQuietly(cursor);
		}

	}

	private static byte[] getMmsImage(String _id) {

		// Decodes the part with inSampleSize 2, which halves each side, so a 1600x1200 image
		// decodes as 800x600. BitmapUtils.getBitmapBytes then re-encodes it. OutOfMemoryError is
		// caught along with exceptions, so an oversized image returns null and the part query goes
		// on.
		Uri partURI = Uri.parse("content://mms/part/" + _id);
		InputStream is = null;
		byte[] retVal = null;
		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			is = AppDelegateBase.getInstance().getContentResolver().openInputStream(partURI);

			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			retVal = BitmapUtils.getBitmapBytes(bitmap);
		} catch (Exception e) {
			logger.e(e);
		} catch (OutOfMemoryError e) {
			logger.e(e);
		} finally {
			StreamUtil.CloseQuietly(is);
		}
		return retVal;
	}

	private static String getMmsText(String id) {
	
		// Reads the part stream into a String through StreamUtil.streamToString. Returns null when
		// the stream cannot be opened or the read fails.
		String result = null;
		
	    Uri partURI = Uri.parse("content://mms/part/" + id);
	    InputStream inputStream = null;
	    
	    try {
	    	
	        inputStream = AppDelegateBase.getInstance().getContentResolver().openInputStream(partURI);
	        if (inputStream != null) {
	            result = StreamUtil.streamToString(inputStream);
	        }
	
	    } catch (Exception e) {
	        logger.e(e);
	    } finally {
	    	StreamUtil.CloseQuietly(inputStream);
	    }
	    
	    return result;
	    
	}
	
	private static String getFirstMMSMessageId(String threadId) {
		
	    // Returns the _id of the earliest MMS in the thread. LIMIT 1 is added to the sort order,
	    // and the loop returns on the first row. Returns null when the thread has no MMS or the
	    // query fails.
	    Uri uri = Uri.parse("content://mms/");
	    String[] projection = new String[] { "_id" };
	    String[] selectionArgs = new String[] { threadId };
	    String selection = "thread_id = ?";
	    String sortOrderLimit1 = "DATE ASC LIMIT 1";

	    Cursor cursor = null;
	    
	    try {
	    	
	        cursor = AppDelegateBase.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrderLimit1);
	        while (cursor.moveToNext()) {
	            return CursorUtil.GetString(cursor, "_id");
	        }
	        
	    } catch (Exception e) {
	        logger.e(e);
	    } finally {
	    	CursorUtil.CloseQuitely(cursor);
	    }
	    
	    return null;

	}

	private static List<String> getMmsConversationPhoneNumbers(String threadId) {
		
		// Takes a thread's participants from its first MMS: the sender first when present, then
		// each recipient. Returns an empty list when the thread has no MMS.
		List<String> result = new ArrayList<>();
		
		String messageId = SmsUtils.getFirstMMSMessageId(threadId);
		
		if (StringUtils.isBlank(messageId))
			return result;
		
		Sms sms = new Sms();

		populateMMSAddresses(sms, messageId);
				
		if (!StringUtils.isBlank(sms.getOriginatingAddress()))
			result.add(sms.getOriginatingAddress());
		
		for (String recipient : sms.getTo()) {
			result.add(recipient);
		}
		
		return result;
		
	}
	
	private static String getSmsConversationPhoneNumber(String threadId) {
		
	    // Returns the raw address of the earliest SMS in the thread, or null when there is none or
	    // the query fails; the caller does the normalizing.
	    Uri uri = Uri.parse("content://sms/");
	    String[] projection = new String[] { "address" };
	    String[] selectionArgs = new String[] { threadId };
	    String selection = "thread_id = ?";
	    String sortOrderLimit1 = "DATE ASC LIMIT 1";

	    Cursor cursor = null;
	    
	    try {
	        cursor = AppDelegateBase.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrderLimit1);
	        while (cursor.moveToNext()) {
	            return CursorUtil.GetString(cursor, "address");
	        }
	    } catch (Exception e) {
	        logger.e(e);
	    } finally {
	    	CursorUtil.CloseQuitely(cursor);
	    }
	    
	    return null;
	    
	}
	
	private static void populateConversationRecipients(Conversation conversation) {
		
		// Adds one Recipient per phone number of the thread, each with its contact id looked up by
		// number.
		List<String> phoneNumbers = getConversationPhoneNumbers(conversation.getId());

		for (String phoneNumber : phoneNumbers) {
			Recipient recipient = new Recipient();
			recipient.setNumber(phoneNumber);
			recipient.setContactId(ContactsUtil.getContactIdByPhoneNumber(phoneNumber));
			conversation.getRecipients().add(recipient);
		}
		
	}
	
	private static List<String> getConversationPhoneNumbers(String threadId) {

		//First, try to read from cache
		List<String> cachedConversationPhoneNumbers = ConversationIdPhoneNumberProvider.getConversationPhoneNumbers(threadId);

		if (cachedConversationPhoneNumbers != null && cachedConversationPhoneNumbers.size() > 0) {
			return cachedConversationPhoneNumbers;
		}

		List<String> result = new ArrayList<>();

		//then if all fails from the system db
		String smsPhoneNumber = getSmsConversationPhoneNumber(threadId);

		if (!StringUtils.isBlank(smsPhoneNumber)) {

			String contactsDBPhoneNumber = ContactsUtil.getNormalizedPhoneNumberFromContactsDB(smsPhoneNumber);

			String origAddress = StringUtils.isBlank(contactsDBPhoneNumber) ? smsPhoneNumber : contactsDBPhoneNumber;

			// Normalizing after the contacts lookup means a number taken from contacts is
			// normalized as well.
			origAddress = PhoneNumberUtils.normalizeNumber(origAddress);

			result.add(origAddress);

			ConversationIdPhoneNumberProvider.saveConversationPhoneNumbers(threadId, result);

			return result;

		} else {

			List<String> mmsconversationPhoneNumbers = getMmsConversationPhoneNumbers(threadId);
			
			ConversationIdPhoneNumberProvider.saveConversationPhoneNumbers(threadId, mmsconversationPhoneNumbers);

			return mmsconversationPhoneNumbers;

		}

	}

	public static List<Conversation> getAllConversationsNew(final long beginMillis,  final int limit) {
		
		// Builds conversations from one getAllSmsList pass instead of one query per thread.
		// Messages are grouped by thread id in a HashMap, and each group is sorted oldest first so
		// its last element is the latest message. Recipients are then filled in per thread.
		// Finally, conversations are sorted by latest message date, ascending, so the most
		// recently active one comes last.
		List<Conversation> result = new ArrayList<>();
		
		List<Sms> allSmsList = getAllSmsList(beginMillis, limit);
		
		if (allSmsList.size() == 0) return result;
	
		HashMap<String, Conversation> map = new HashMap<>();
		
		for (Sms sms : allSmsList) {
		
			Conversation conversation;
			
			if (!map.containsKey(sms.getThreadId())) {
				
				conversation = new Conversation();
				conversation.setId(sms.getThreadId());
				
				map.put(sms.getThreadId(), conversation);
				
			} else {
				conversation = map.get(sms.getThreadId());
			}
			
			conversation.getSmsList().add(sms);

		}

		result.addAll(map.values());
		
		for (Conversation thisConversation : result) {
		
			Collections.sort(thisConversation.getSmsList(), new Comparator<Sms>() {
				@Override
				public int compare(Sms lhs, Sms rhs) {
					return LongUtils.compare(lhs.getDate(), rhs.getDate());
				}
			});
			
			populateConversationRecipients(thisConversation);
			
			for (Sms sms : thisConversation.getSmsList()) {
				
				// With exactly one recipient, each message in the thread, sent or received, gets
				// that number as its originating address; group threads keep their own per-message
				// addresses.
				if (thisConversation.getRecipients().size() == 1) {
					sms.setOriginatingAddress(thisConversation.getRecipients().get(0).getNumber());
				}
				
			}

			// Each conversation in the map got a message when it was created, so the last index
			// always exists.
			thisConversation.setLastMessage(thisConversation.getSmsList().get(thisConversation.getSmsList().size() - 1));
			
		}
		
		Collections.sort(result, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation lhs, Conversation rhs) {
				return LongUtils.compare(lhs.getLastMessage().getDate(), rhs.getLastMessage().getDate());
			}
		});
		
		return result;
		
	}
	
	/**
	 * If conversation is SMS then there will only be a single Recipient
	 * 
	 * If conversation is MMS then there will be a list of recipient
	 */
	public static List<Recipient> getRecipientsByThreadId(long threadId) {
		
		// Looks up the thread in the simple conversations view, whose recipient_ids column holds
		// canonical address ids separated by spaces, and resolves them through
		// populateFromRecipientIds. An unknown thread or a failed query gives an empty list.
		List<Recipient> result = new ArrayList<>();
		
		Cursor c = null;

		try {

			Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
			String[] projection = new String[] { "_id", "recipient_ids" };
			
		    AppDelegateBase app = AppDelegateBase.getInstance();
			c = app.getContentResolver().query(uri, projection, "_id = ?", new String[] { String.valueOf(threadId) }, null);
			
			// Only the first row is read, since _id names a single thread.
			if (c.moveToNext()) {
	
				String recipientIds = CursorUtil.GetString(c, "recipient_ids");
	
				populateFromRecipientIds(recipientIds, result);
	
			}
			
		} catch (Exception e) {
			logger.e(e);
		} finally {
			CursorUtil.CloseQuitely(c);
		}

		return result;
		
	}
	
	/**
	 * Splits on single spaces, so "3 7" gives the ids "3" and "7". Each id is resolved through
	 * getCanonicalAddress, and ids without a non-blank address are skipped. A blank input adds
	 * nothing.
	 */
	private static void populateFromRecipientIds(String recipientIds, List<Recipient> result) {

		if (!StringUtils.isBlank(recipientIds)) {

			String[] ids = recipientIds.split(" ");

			for (String thisId : ids) {

				String numberFromId = getCanonicalAddress(thisId);

				if (!StringUtils.isBlank(numberFromId)) {

					Recipient recipient = new Recipient();
					recipient.setNumber(numberFromId);
					recipient.setContactId(ContactsUtil.getContactIdByPhoneNumber(numberFromId));

					result.add(recipient);

				}

			}

		}

	}
	
	public static List<Conversation> getAllConversations(final long beginMillis, final int limit) {
		// Delegates with simple = false, so the full conversations view is tried first.
		return getAllConversations(beginMillis, limit, false);
	}
	
	/**
	 * Get All Conversations with Messages after beginMillis
	 */
	public static List<Conversation> getAllConversations(final long beginMillis, final int limit, boolean simple) {

		List<Conversation> result = new ArrayList<>();

		Cursor c = null;

		try {

			// The date column can hold seconds or milliseconds. A value with 10 digits counts as
			// seconds and is scaled, so 1234567890 becomes 1234567890000 and one millisecond bound
			// filters both kinds.
			String selection = "(CASE WHEN length(cast(date as text)) = 10 THEN date * 1000 ELSE date END) > " + beginMillis;
			
			String[] projection;
			String uri;
			// The simple view keys threads by _id and lists recipient_ids. The full view keys them
			// by thread_id and has the ct_t column, which is used below to tell MMS rows from SMS
			// rows.
			if (simple) {
				uri = "content://mms-sms/conversations?simple=true";
				projection = new String[] { "_id", "recipient_ids" };
			} else {
				uri = "content://mms-sms/conversations";
				projection = new String[] { "thread_id", "_id", CT_T, "address" };
			}
			
		    AppDelegateBase app = AppDelegateBase.getInstance();
			c = app.getContentResolver().query(Uri.parse(uri), projection, selection, null, "date ASC");

			while (c.moveToNext()) {

				// The thread id column depends on the view: _id in simple mode, thread_id in full
				// mode.
				String threadId = CursorUtil.GetString(c, simple ? "_id" : "thread_id");
				
				// Each thread row costs three provider queries through getSmsListByThreadId.
				// Threads with no messages in the window are skipped.
				List<Sms> smsList = getSmsListByThreadId(threadId, beginMillis, limit);
				
				if (smsList.size() == 0) continue;

				Conversation thisConversation = new Conversation();
				thisConversation.setId(threadId);
				thisConversation.getSmsList().addAll(smsList);
				
				if (simple) {
					
					String recipientIds = CursorUtil.GetString(c, "recipient_ids");
					
					populateFromRecipientIds(recipientIds, thisConversation.getRecipients());
					
				} else {

					long thisCursorMessageId = CursorUtil.GetLong(c, "_id");

					String ct_t = CursorUtil.GetString(c, CT_T);

					// A non-blank ct_t marks the row as MMS, and its addr table gives the sender
					// and recipients, each turned into a Recipient with a contact id. Otherwise
					// the row's own address column gives one normalized recipient.
					if (!StringUtils.isBlank(ct_t)) { // MMS Message

						Sms sms = new Sms();
						populateMMSAddresses(sms, String.valueOf(thisCursorMessageId));

						if (!StringUtils.isBlank(sms.getOriginatingAddress())) {
							Recipient recipient = new Recipient();
							recipient.setNumber(sms.getOriginatingAddress());
							recipient.setContactId(ContactsUtil.getContactIdByPhoneNumber(sms.getOriginatingAddress()));
							thisConversation.getRecipients().add(recipient);
						}

						if (sms.getTo() != null && sms.getTo().size() > 0) {

							for (String recipientNumber : sms.getTo()) {
								Recipient recipient = new Recipient();
								recipient.setNumber(recipientNumber);
								recipient.setContactId(ContactsUtil.getContactIdByPhoneNumber(recipientNumber));
								thisConversation.getRecipients().add(recipient);
							}

						}

					} else { // SMS

						String smsRecipientNumber = CursorUtil.GetString(c, "address");
						String smsRecipientNumberNormalized = PhoneNumberUtils.normalizeNumber(smsRecipientNumber);

						Recipient recipient = new Recipient();
						recipient.setNumber(smsRecipientNumberNormalized);
						recipient.setContactId(ContactsUtil.getContactIdByPhoneNumber(smsRecipientNumberNormalized));

						thisConversation.getRecipients().add(recipient);

					}

				}

				// In a single-recipient thread, the number is replaced by its contacts-database
				// form when one exists. That number is then written as the originating address
				// onto each message.
				if (thisConversation.getRecipients().size() == 1) {

					String recipientNumber = thisConversation.getRecipients().get(0).getNumber();
										
					String contactsDBPhoneNumber = ContactsUtil.getNormalizedPhoneNumberFromContactsDB(recipientNumber);
										
					String normalizedNumber = StringUtils.isBlank(contactsDBPhoneNumber) ? recipientNumber : contactsDBPhoneNumber;

					for (Sms thisSms : smsList) {
						thisSms.setOriginatingAddress(normalizedNumber);
					}
					
					thisConversation.getRecipients().get(0).setNumber(normalizedNumber);
					
				}

				// Messages are sorted oldest first so the last one becomes lastMessage; threads
				// keep the cursor's date ASC order.
				Collections.sort(thisConversation.getSmsList(), new Comparator<Sms>() {
					@Override
					public int compare(Sms lhs, Sms rhs) {
						return LongUtils.compare(lhs.getDate(), rhs.getDate());
					}
				});

				thisConversation.setLastMessage(thisConversation.getSmsList().get(thisConversation.getSmsList().size() - 1));
						
				result.add(thisConversation);

			}

		} catch (NullPointerException e) {
			// Simple mode has no further fallback, so the partial list is logged and returned. In
			// full mode the retry below replaces any threads gathered before the exception.
			if (simple) {
				logger.e(e);
				return result;
			} else {
				// the full conversation query failed with a NullPointerException, so try again with simple=true
				result = getAllConversations(beginMillis, limit, true);
			}
		} catch (Exception e) {
			logger.e(e);
		} finally {
			CursorUtil.CloseQuitely(c);
		}

		return result;

	}

	private static String getCanonicalAddress(final String id) {

		// Looks up one canonical address id and returns the address normalized, or null when the
		// id is unknown or the query fails.
		Cursor cursor = null;
		String result = null;
		
		try {

			Uri uri = Uri.parse("content://mms-sms/canonical-addresses");
		
			AppDelegateBase app = AppDelegateBase.getInstance();
			cursor = app.getContentResolver().query(uri, new String[] { "address" }, "_id=?", new String[] { id }, null);
			
			if (cursor.moveToNext()) {
				String smsRecipientNumber = CursorUtil.GetString(cursor, "address");
				result = PhoneNumberUtils.normalizeNumber(smsRecipientNumber);
			}

		} catch (Exception e) {
			logger.e(e);
		} finally {
			CursorUtil.CloseQuitely(cursor);
		}

		return result;

	}

	public static void saveSms(Sms sms) throws Exception {

		if (!isDefaultMessagingApp()) throw new RuntimeException("app is not the default messaging app");

	    Context context = AppDelegateBase.getInstance().getApplicationContext();
		
	    if (sms.isMms()) {
	    	
	    	Uri mmsUri = Uri.parse("content://mms/");
	
	    	// A HashSet removes duplicate numbers before the thread lookup, so a number that is
	    	// both a recipient and the sender counts once.
	    	HashSet<String> recipients = new HashSet<>(sms.getTo());
	    	
	    	if (!StringUtils.isBlank(sms.getOriginatingAddress())) {
	    		recipients.add(sms.getOriginatingAddress());
	    	}
	    	
	        long threadId = Telephony.Threads.getOrCreateThreadId(context, recipients);
	        Log.d(">>>>>>>", "Thread ID is " + threadId);
	        
	        // Only the SENT type maps to the sent box; every other type is stored in the inbox.
	        int messageBox = sms.getType() == Telephony.Sms.MESSAGE_TYPE_SENT ? Telephony.Mms.MESSAGE_BOX_SENT : Telephony.Mms.MESSAGE_BOX_INBOX;
	        
	        ContentValues values = new ContentValues();
	        values.put(Telephony.Mms.THREAD_ID, threadId);
	        values.put(Telephony.Mms.DATE, sms.getDate() / 1000); //mms in seconds
	        values.put(Telephony.Mms.MESSAGE_BOX, messageBox);
	        values.put(Telephony.Mms.MESSAGE_ID, System.currentTimeMillis());
	        values.put(Telephony.Mms.READ, 0);
	        values.put(Telephony.Mms.SUBJECT_CHARSET, CharacterSets.UTF_8);
	        values.put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related");
	        values.put(Telephony.Mms.MESSAGE_CLASS, "personal");
	        values.put(Telephony.Mms.MESSAGE_TYPE, PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF);
	        values.put(Telephony.Mms.MMS_VERSION, PduHeaders.MMS_VERSION_1_3);
	        // The transaction id is "T" plus the date in milliseconds written in hex, so a date of
	        // 255 gives "Tff".
	        values.put(Telephony.Mms.TRANSACTION_ID, "T" + Long.toHexString(sms.getDate())); //transaction id
	        
	        Uri messageUri = context.getContentResolver().insert(mmsUri, values);
	        // The insert returns the new row's URI, whose last path segment is the message id.
	        // Parts and addr rows are attached under that id, so this insert must succeed before
	        // them.
	        String messageId = messageUri.getLastPathSegment().trim();
	        
	        Log.e(">>>>>>>", "Message saved as " + messageUri);

            // The text goes in first as its own part, then one image part per attachment;
            // createPart picks the content type from whether text is given.
            if (!StringUtils.isBlank(sms.getBody())) createPart(context, messageId, sms.getBody(), null);
	        
            for (SmsAttachment thisAttatchment : sms.getAttachments()) {
            	createPart(context, messageId, null, thisAttatchment.getContent());
            }
            
            // The FROM row is written without any check, followed by one TO row per recipient.
            createAddr(context,messageId, PduHeaders.FROM, sms.getOriginatingAddress());
            
            for (String to : sms.getTo()) {
            	createAddr(context,messageId, PduHeaders.TO, to);
            }
            
	    } else {
	    	
	    	String address;
	    	
	    	// For SMS, the address column holds the other party: the first recipient for sent
	    	// messages, the sender for all others.
	    	if (sms.getType() == Telephony.Sms.MESSAGE_TYPE_SENT) {
	    		address = sms.getTo().get(0); //for sms, only single recipient
	    	} else {
	    		address = sms.getOriginatingAddress();
	    	}
	    	
	    	// An existing thread id is kept. Only a blank one is replaced through
	    	// getOrCreateThreadId for the address, and the Sms is updated in place, so the caller
	    	// sees the new id.
	    	if (StringUtils.isBlank(sms.getThreadId())) {
	    		long threadId = Telephony.Threads.getOrCreateThreadId(context, address);
	    		sms.setThreadId(String.valueOf(threadId));
	    	}

	        ContentValues v = new ContentValues();
	        v.put("thread_id", String.valueOf(sms.getThreadId()));
	        v.put("address", address);
	        v.put("body", sms.getBody());
	        v.put("date", sms.getDate());
	        v.put("type", sms.getType());
	        v.put("read", sms.isRead() ? 1:0);
	        v.put("status", sms.getStatus());
	        AppDelegateBase app = AppDelegateBase.getInstance();
	        app.getApplicationContext().getContentResolver().insert( Uri.parse("content://sms/"), v);
	    	
	    }
	    
    }

    private static Uri createPart(Context context, String id, String text, byte[] bytes) throws Exception {
    	
    	// Adds one part row under the message id. Text parts store their content inline in the
    	// text column along with a character set. Any other part is typed image/png, and its bytes
    	// are copied into the part's own stream after the row exists, because the output stream is
    	// opened on the returned part URI.
    	Boolean isText = !StringUtils.isBlank(text);
    	
    	String contentType;
    	
    	if (isText) {
    		contentType = "text/plain";
    	} else {
    		contentType = "image/png";
    	}
    	
    	
        ContentValues mmsPartValue = new ContentValues();
        mmsPartValue.put("mid", id); //this is parent mms id
        mmsPartValue.put("ct", contentType); //content type: must match actual type of content to be saved when writing, below
        // The cid is the current time in milliseconds inside angle brackets, so a time of 1000
        // gives "<1000>".
        mmsPartValue.put("cid", "<" + System.currentTimeMillis() + ">");
        if (isText) {
        	mmsPartValue.put("chset", CharacterSets.US_ASCII);
        	mmsPartValue.put("text", text);
        }
        Uri partUri = context.getContentResolver().insert(Uri.parse("content://mms/" + id + "/part"), mmsPartValue);
        Log.e(">>>>>>>", "Part uri is " + partUri.toString());

        // Add data to part
        if (!isText) {
            OutputStream os = context.getContentResolver().openOutputStream(partUri);
            ByteArrayInputStream is = new ByteArrayInputStream(bytes); //must match to size and type, contenttype, above
            try {
                // Copies in 256-byte chunks, so 600 bytes are written as 256, 256 and 88.
                byte[] buffer = new byte[256];
                for (int len = 0; (len = is.read(buffer)) != -1; ) {
                    os.write(buffer, 0, len);
                }
            } finally {
            	StreamUtil.CloseQuietly(os);
            	StreamUtil.CloseQuietly(is);
            }
        }
        
        return partUri;
        
    }
    
    /**
     * Column read from the full conversations view; a non-blank value marks an MMS row.
     */
    private static final String CT_T = "ct_t";
    
    private static Uri createAddr(Context context, String id, int addrType, String addr) throws Exception {
        // Adds one addr row under the message with the given PduHeaders type, FROM or TO here, and
        // the fixed charset value "106". Returns the new row's URI.
        ContentValues addrValues = new ContentValues();
        addrValues.put("address", addr);
        addrValues.put("charset", "106");
        addrValues.put("type", addrType); // FROM/TO
        Uri addrUri = context.getContentResolver().insert(Uri.parse("content://mms/" + id + "/addr"), addrValues);
        Log.e(">>>>>>>", "Addr uri is " + addrUri.toString());
        
        return addrUri;
        
    }
	
	public static boolean isDefaultMessagingApp() {
		// Below KitKat there is no default SMS app setting, so this returns true. From KitKat on,
		// it compares this package name with Telephony.Sms.getDefaultSmsPackage, which gives false
		// when no default is set.
		boolean result = true;
		Context context = AppDelegateBase.getInstance().getApplicationContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			String appPackageName = context.getPackageName();

			String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);

			result = appPackageName.equals(defaultSmsPackage);

		}
		
		return result;
		
	}
	
	public static boolean isEmulator() {
		// Returns true when any one of the fingerprint, model, manufacturer, brand-and-device or
		// product checks matches; no single property has to match.
		return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
	}
	
}
