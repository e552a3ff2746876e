/*
 * Builds, sends and downloads MMS payloads. sendMMS turns Wi-Fi off while postMMS runs if it was
 * connected, then turns it back on; postMMS sends through Transaction and reports the outcome in
 * an SmsSendResult. getMMSMessageBytes turns text, images and audio into MMSPart entries. getBytes
 * then wraps those entries with recipients, subject, date, sender and a generated SMIL part, and
 * encodes the result with PduComposer. DownloadMMSContent returns bundled raw resources for a set
 * of reserved location strings and makes an HTTP GET for any other location, while sendPdu POSTs a
 * ready PDU.
 */
package com.ixnenex.droidutils.phone;

import android.content.Context;
import android.net.ConnectivityManager;

import com.android.mms.dom.smil.parser.SmilXmlSerializer;
import com.android.mms.transaction.HttpUtils;
import com.android.mms.util.SendingProgressTokenManager;
import com.google.android.mms.APN;
import com.google.android.mms.MMSPart;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.CharacterSets;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.SendReq;
import com.google.android.mms.smil.SmilHelper;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.FileUtils;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.SystemUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.mms.klinker.MMSMessage;
import com.ixnenex.droidutils.phone.mms.klinker.Settings;
import com.ixnenex.droidutils.phone.mms.klinker.Transaction;
import com.ixnenex.droidutils.phone.mms.klinker.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class MmsUtils {

    private static final String TAG = "MmsUtils";
    private static final Logger logger =
            AppDelegateBase.getInstance().getLogger(TAG);

    private static final ConnectivityManager connectivityManager = (ConnectivityManager) AppDelegateBase.getInstance().getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * postMMS catches every Exception and reports it in the result, so Wi-Fi is restored even
     * after a failed send. Wi-Fi is switched back on only if it was connected at the start.
     */
    static SmsSendResult sendMMS(MMSMessage mmsMessage) {

        //disable wifi if connected
        boolean wiFiWasEnabled = SystemUtils.isWifiConnected();
        if (wiFiWasEnabled) {
            SystemUtils.changeWifiState(false, null);
        }

        final Context applicationContext = AppDelegateBase.getInstance().getApplicationContext();
        final SmsSendResult smsSendResult = MmsUtils.postMMS(applicationContext, mmsMessage);

        //enable wifi if was connected
        if (wiFiWasEnabled) {
            SystemUtils.changeWifiState(true, null);
        }
        return smsSendResult;
    }

    private static SmsSendResult postMMS(Context context, MMSMessage mmsMessage) {
        logger.d("postMMS");
        SmsSendResult smsSendResult = new SmsSendResult();
        final Settings settings = mmsMessage.getMmsSettings();

        // Marks the message as a group send in the settings handed to Transaction when it has more
        // than one address.
        settings.setGroup(mmsMessage.getAddresses().length > 1);
        try {
            Utils.ensureRouteToHost(context, settings.getMmsc(), settings.getProxy());
            // The hash of a random UUID string is an int widened to long, so the token never
            // leaves the int range.
            long token = UUID.randomUUID().toString().hashCode();
            Transaction transaction = new Transaction(context, settings);
            transaction.setTransactionToken(token);
            transaction.sendMmsMessage(mmsMessage.getText(), mmsMessage.getAddresses(), mmsMessage.getImages(), mmsMessage.getMedia(), mmsMessage.getMediaMimeType(), mmsMessage.getSubject());
            smsSendResult.setSent(true);
        } catch (Exception ex) {
            logger.e(ex);
            smsSendResult.setSent(false);
            smsSendResult.setReason("MMS_SEND_ERROR:" + ex.toString());
        }
        return smsSendResult;
    }

    public static byte[] getMMSMessageBytes(Context context, String text, String[] phoneNumbers, ArrayList<byte[]> imageList,
                                     byte[] audio, String audioMimeType, String subject) throws IOException {
        // The numbers are joined with single spaces here and split again in the final call, so
        // each space-separated token becomes its own address. For example, 123 and 456 become the
        // text 123 456 and then two addresses, and an empty array yields one empty string.
        String addressDelimitedBySpace = "";
        for (int i = 0; i < phoneNumbers.length; i++) {
            addressDelimitedBySpace += phoneNumbers[i] + " ";
        }
        addressDelimitedBySpace = addressDelimitedBySpace.trim();
        ArrayList<MMSPart> partList = new ArrayList<MMSPart>();
        // Each image is labeled image/jpeg and named image0, image1 and so on in list order, and a
        // null list adds no images.
        for (int i = 0; imageList != null && i < imageList.size(); i++) {
            byte[] imageData = imageList.get(i);
            MMSPart mmsPart = new MMSPart();
            mmsPart.MimeType = "image/jpeg";
            mmsPart.Name = "image" + i;
            mmsPart.Data = imageData;
            partList.add(mmsPart);
        }

        // Audio is added only when its data is non-empty and a MIME type is given. The part name
        // is the MIME type's primary type, e.g. audio/amr gives audio.
        if (audio != null && audio.length > 0 && audioMimeType != null) {
            MMSPart audioPart = new MMSPart();
            audioPart.MimeType = audioMimeType;
            audioPart.Name = audioMimeType.split("/")[0];
            audioPart.Data = audio;
            partList.add(audioPart);
        }

        // text must not be null, an empty string adds no text part, and the bytes come from the
        // platform default charset.
        if (!text.equals("")) {
            MMSPart textPart = new MMSPart();
            textPart.Name = "text";
            textPart.MimeType = "text/plain";
            textPart.Data = text.getBytes();
            partList.add(textPart);
        }

        return MmsUtils.getBytes(context, addressDelimitedBySpace.split(" "), partList.toArray(new MMSPart[partList.size()]), subject);
    }

    private static byte[] getBytes(Context context, String[] addr, MMSPart[] parts, String subject) {
        SendReq sendRequest = new SendReq();
        for (int i = 0; i < addr.length; i++) {
            // Only the first value extracted from each address string becomes a recipient, and
            // strings that yield none are skipped.
            final EncodedStringValue[] encodedStringValues = EncodedStringValue.extract(addr[i]);
            if (encodedStringValues != null && encodedStringValues.length > 0) {
                sendRequest.addTo(encodedStringValues[0]);
            }
        }

        if (subject != null) {
            sendRequest.setSubject(new EncodedStringValue(subject));
        }

        // PDU dates are in seconds, hence epoch milliseconds divided by 1000.
        sendRequest.setDate(Calendar.getInstance().getTimeInMillis() / 1000);
        // The sender is optional, so any failure to read the device number leaves From unset.
        try {
            sendRequest.setFrom(new EncodedStringValue(Utils.getMyPhoneNumber(context)));
        } catch (Exception e) {
        }

        PduBody pduBody = new PduBody();

        // Null entries are skipped. Each kept part carries its name and MIME type as bytes, and
        // text parts are tagged as UTF-8.
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                MMSPart part = parts[i];
                if (part != null) {
                    final PduPart pduPart = new PduPart();
                    pduPart.setName(part.Name.getBytes());
                    pduPart.setContentType(part.MimeType.getBytes());
                    if (part.MimeType.startsWith("text")) {
                        pduPart.setCharset(CharacterSets.UTF_8);
                    }
                    pduPart.setData(part.Data);
                    pduBody.addPart(pduPart);
                }

            }
        }


        // A SMIL presentation is generated from the parts already in the body and inserted at
        // index 0, so it comes before the media parts in the composed PDU.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SmilXmlSerializer.serialize(SmilHelper.createSmilDocument(pduBody), out);
        PduPart smilPart = new PduPart();
        smilPart.setContentId("smil".getBytes());
        smilPart.setContentLocation("smil.xml".getBytes());
        smilPart.setContentType("application/smil".getBytes());
        smilPart.setData(out.toByteArray());
        pduBody.addPart(0, smilPart);


        sendRequest.setBody(pduBody);
        PduComposer composer = new PduComposer(context, sendRequest);
        return composer.make();

    }

    /**
     * The reserved location names never reach the network: some return raw resources and the rest
     * return null.
     */
    static byte[] DownloadMMSContent(String mmsContentLocation, APN apn) throws IOException {
        if (mmsContentLocation.equals("test_mms_content_single_image")) {
            return FileUtils.ReadBytes(AppDelegateBase.getInstance().getApplicationContext(), R.raw.test_mms_body_singleimage);
        }

        if (mmsContentLocation.equals("test_mms_content_single_video")) {
            return FileUtils.ReadBytes(AppDelegateBase.getInstance().getApplicationContext(), R.raw.test_mms_body_singlevideo_content);
        }

        if (mmsContentLocation.equals("test_mms_content_multiple_image")) {
            return FileUtils.ReadBytes(AppDelegateBase.getInstance().getApplicationContext(), R.raw.test_mms_multipleimages_body_content);
        }

        if (mmsContentLocation.equals("test_mms_content_multiple_video")) {
            return null;
        }

        if (mmsContentLocation.equals("test_mms_content_single_vide_and_text")) {
            return FileUtils.ReadBytes(AppDelegateBase.getInstance().getApplicationContext(), R.raw.test_mms_body_single_video_and_text);
        }

        if (mmsContentLocation.equals("test_mms_content_single_audio")) {
            return null;
        }

        if (mmsContentLocation.equals("test_mms_content_multiple_audio")) {
            return null;
        }

        if (mmsContentLocation.equals("test_mms_no_attachment")) {
            return null;
        }

        // A proxy is used only when the APN has a non-blank MMS proxy. Otherwise the host stays
        // null, the port stays 0 and the proxy flag passed below is false.
        String mmsProxyHost = null;
        int mmsProxyPort = 0;
        if (apn != null) {
            if (!StringUtils.isBlank(apn.MMSProxy)) {
                mmsProxyHost = apn.MMSProxy;
                mmsProxyPort = apn.MMSProxyPort;
            }
        }
        return HttpUtils.httpConnection(AppDelegateBase.getInstance().getApplicationContext(), SendingProgressTokenManager.NO_TOKEN, mmsContentLocation,
                null, HttpUtils.HTTP_GET_METHOD, apn != null && !StringUtils.isBlank(apn.MMSProxy), mmsProxyHost, mmsProxyPort);
    }

    /**
     * A null PDU is rejected with MmsException before any routing or network work. Otherwise the
     * PDU is POSTed to url, through proxy and port when proxy is not blank.
     */
    static byte[] sendPdu(long token, byte[] pdu, String url, String proxy, int port) throws IOException, MmsException {
        if (pdu == null) {
            throw new MmsException();
        }
        Utils.ensureRouteToHost(AppDelegateBase.getInstance().getApplicationContext(), url, proxy);
        return HttpUtils.httpConnection(AppDelegateBase.getInstance().getApplicationContext(), token, url,
                pdu, HttpUtils.HTTP_POST_METHOD, !StringUtils.isBlank(proxy), proxy, port);
    }

}
