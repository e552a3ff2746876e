package com.ixnenex.droidutils.phone.mms.klinker;

import android.content.Context;

import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.SendConf;
import com.google.common.io.ByteStreams;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.MmsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;

/**
 * Sends one MMS: composes the m-send-req PDU and posts it to the MMSC of the settings, through
 * the MMS proxy when one is set. Blocking; returns only after the MMSC answered with HTTP 2xx and
 * an m-send-conf whose response status is Ok.
 */
public class Transaction {

    private static final String TAG = Transaction.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private static final int TIMEOUT_MILLIS = 60 * 1000;
    private static final int DEFAULT_PROXY_PORT = 80;

    private final Context context;
    private final Settings settings;
    private long transactionToken;

    public Transaction(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * Identifies this send in the log.
     */
    public void setTransactionToken(long transactionToken) {
        this.transactionToken = transactionToken;
    }

    /**
     * text may be null (no text part); images, media and mimeType may be null. Throws IOException
     * when the PDU can't be composed, the MMSC can't be reached, it answers with a non-2xx
     * status, or its m-send-conf is not Ok.
     */
    public void sendMmsMessage(String text, String[] addresses, ArrayList<byte[]> images, byte[] media, String mimeType, String subject) throws IOException {
        byte[] pdu = MmsUtils.getMMSMessageBytes(context, text == null ? "" : text, addresses, images, media, mimeType, subject);
        if (pdu == null) {
            throw new IOException("Could not compose the MMS PDU");
        }
        post(pdu);
    }

    private void post(byte[] pdu) throws IOException {
        if (StringUtils.isBlank(settings.getMmsc())) {
            throw new IOException("No MMSC is set");
        }
        Proxy proxy = Proxy.NO_PROXY;
        if (!StringUtils.isBlank(settings.getProxy())) {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(settings.getProxy().trim(), getProxyPort()));
        }
        logger.d("MMS " + transactionToken + ": posting " + pdu.length + " bytes to " + settings.getMmsc() + " via " + proxy);

        HttpURLConnection connection = (HttpURLConnection) new URL(settings.getMmsc().trim()).openConnection(proxy);
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setFixedLengthStreamingMode(pdu.length);
            connection.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
            connection.setRequestProperty("Accept", "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(pdu);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            logger.d("MMS " + transactionToken + ": MMSC answered HTTP " + status);
            if (status < 200 || status > 299) {
                throw new IOException("MMSC answered HTTP " + status + " " + connection.getResponseMessage());
            }
            // The MMSC took the message only when its m-send-conf says Ok.
            InputStream in = connection.getInputStream();
            GenericPdu conf;
            try {
                conf = new PduParser(ByteStreams.toByteArray(in)).parse();
            } finally {
                in.close();
            }
            if (!(conf instanceof SendConf) || ((SendConf) conf).getResponseStatus() != PduHeaders.RESPONSE_STATUS_OK) {
                throw new IOException("MMSC did not take the message: " + (conf instanceof SendConf ? "response status " + ((SendConf) conf).getResponseStatus() : "no m-send-conf"));
            }
        } finally {
            connection.disconnect();
        }
    }

    private int getProxyPort() {
        try {
            int port = Integer.parseInt(settings.getPort().trim());
            return port > 0 ? port : DEFAULT_PROXY_PORT;
        } catch (RuntimeException e) {
            return DEFAULT_PROXY_PORT;
        }
    }
}
