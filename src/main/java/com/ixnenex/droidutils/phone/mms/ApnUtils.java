/*
 * Looks up MMS gateway settings for the current network in the app's bundled apns XML resource.
 * getDefaultApns first works out the mobile country and network codes. It then uses beginDocument
 * and nextElement to walk every start tag and keeps elements whose mcc and mnc attributes both
 * match. Each match whose type mentions mms and that has an mmsc becomes an APN, with exact
 * duplicates dropped. The method returns the list, possibly empty, or null when either code could
 * not be resolved.
 */
package com.ixnenex.droidutils.phone.mms;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.Log;

import com.google.android.mms.APN;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class for retrieving the MMSC server, proxy, and port from the APN database
 * 
 */
public final class ApnUtils {
	final static private String TAG = ApnUtils.class.getSimpleName();

	private ApnUtils() { /* private constructor */ }

	public static List<APN> getDefaultApns() {
		Context context = AppDelegateBase.getInstance().getApplicationContext();
		XmlResourceParser parser = context.getResources().getXml(R.xml.apns);
		
		List<APN> results = new ArrayList<APN>();
        
        // The operator string is the three-digit MCC followed by the MNC: "310260" gives mcc 310
        // and mnc 260, and "50501" gives 505 and 1 once leading zeros are stripped; if the MNC
        // part fails to parse, mnc stays -1.
        String numeric = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
        
        int mcc = -1;
        int mnc = -1;
        if (numeric != null && ! numeric.equals("")) {
            mcc = Integer.parseInt(numeric.substring(0,3));
            String mnc_ = numeric.substring(3); 
            try {
            	mnc = Integer.parseInt(mnc_.replaceFirst("^0{1,2}", "")); /* strip up to two leading zeroes */
            } catch (Exception e) {
            }
        } else {
        	// Without an operator string, both codes come from the resource configuration instead.
        	mcc = context.getResources().getConfiguration().mcc;
        	mnc = context.getResources().getConfiguration().mnc;
        }
        
        try {
	        // Each fallback runs only while its code is still -1, and mnc falls back to the CDMA
	        // system id; any exception here, including a cell location that is not a
	        // CdmaCellLocation, is swallowed and leaves the code unresolved.
	        if (mcc == -1) {
	        	ServiceState serviceState = new ServiceState();
	        	numeric = serviceState.getOperatorNumeric();
	        	mcc = Integer.parseInt(numeric.substring(0,3));
	        }
	        
	        if (mnc == -1) {
	        	CdmaCellLocation loc = (CdmaCellLocation) ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCellLocation();
	        	mnc = loc.getSystemId();
	        }
        } catch (Exception origException) {
        }

        // Both codes are required; otherwise the method returns null rather than an empty list, so
        // callers must check for null.
        if (mcc != -1 && mnc != -1) {
        	Log.v(TAG, "mcc: " + mcc + " mnc: " + mnc);
        	String mmsc = "";
        	String mmsc_proxy = "";
        	String mmsc_port = "";
        	try {
        		// The root element must be apns, or beginDocument throws; the
        		// XmlPullParserException handler below then logs the error and an empty list is
        		// returned.
        		beginDocument(parser, "apns");
        		while (true) {
        			nextElement(parser);
        			String name = parser.getName();
        			// nextElement stops at a start tag or at the end of the document, and getName
        			// is null only at the end, which ends the scan.
        			if (name == null)
        				break;
        			boolean mccFound = false;
        			boolean mncFound = false;

        			// Every attribute value is parsed as an integer, so a non-numeric one such as
        			// a carrier name throws and is skipped on its own; an element matches only
        			// when both mcc and mnc equal the resolved codes.
        			for (int i = 0; i < parser.getAttributeCount(); ++i) {
        				try {
        					String attName = parser.getAttributeName(i);
        					int val = Integer.parseInt(parser.getAttributeValue(i));
        					if ("mcc".equals(attName) && mcc == val)
        						mccFound = true;
        					if ("mnc".equals(attName) && mnc == val)
        						mncFound = true;
        				} catch(Exception e) {
        				}
        			}

        			if (mccFound && mncFound) {
        				// Each matching element starts from empty values, so nothing carries over
        				// from an earlier one.
        				mmsc = "";
        				mmsc_proxy = "";
        				mmsc_port = "";
        				for (int i = 0; i < parser.getAttributeCount(); ++i) {
        					String attName = parser.getAttributeName(i);
        					String val = parser.getAttributeValue(i);
        					// A type without mms clears anything collected and stops reading this
        					// element, so the element is dropped whether type comes before or
        					// after mmsc.
        					if ("type".equals(attName)) {
        						if (! val.contains("mms")) {
        							mmsc = "";
        							mmsc_proxy = "";
        							mmsc_port = "";
        							break;
        						}
        					} else if ("mmsc".equals(attName)) {
        						mmsc = val;
        					} else if ("mmsproxy".equals(attName)) {
        						mmsc_proxy = val;
        					} else if ("mmsport".equals(attName)) {
        						mmsc_port = val;
        					} else if (! "carrier".equals(attName)) {
        						/* the port might be here */
        						if ("port".equals(attName) && mmsc_port.equals("")) {
        							mmsc_port = val;
        						}
        					}
        				}
        				if (! mmsc.equals("")) {
        					APN apn = new APN();
        					apn.MMSCenterUrl = mmsc;
        					apn.MMSProxy = mmsc_proxy;
        					// A non-numeric port throws NumberFormatException, which ends the
        					// whole scan through the handler below while keeping the entries
        					// already gathered.
        					if (! StringUtils.isBlank(mmsc_port)) {
        						apn.MMSProxyPort = Integer.parseInt(mmsc_port);
        					}

        					/* skip APNs already in the results */

        					boolean sameFound = false;
        					for (int i = 0; i < results.size(); ++i) {
        						APN apn_ = results.get(i);
        						// Two entries count as the same only when URL, proxy host and port
        						// all match.
        						if (apn_.MMSCenterUrl.equals(apn.MMSCenterUrl) && apn_.MMSProxyPort == apn.MMSProxyPort && apn_.MMSProxy.equals(apn.MMSProxy)) {
        							sameFound = true;
        							break;
        						}
        					}
        					if (! sameFound) {
        						results.add(apn);
        					}
        				}
        			}
        		}
        	} catch (XmlPullParserException e) {
        		Log.e(TAG, "loadApns caught ", e);
        	} catch (NumberFormatException e) {
        		Log.e(TAG, "loadApns caught ", e);
        	} catch (IOException e) {
        		Log.e(TAG, "loadApns caught ", e);
        	} finally {
        		parser.close();
        	}
        	// Logs the values left by the last matching element, which may have been cleared.
        	Log.v(TAG, "MMSC: " + mmsc + ", MMS Proxy: " + mmsc_proxy + ", MMS Port: " + mmsc_port);
        	return results;
        } else {
        	Log.v(TAG, "couldn't find both mcc and mnc. mcc = " + mcc + ", mnc = " + mnc);
        	parser.close();
        	return null;
        }
	}
	
	/**
	 * Skips to the first start tag and requires it to be named firstElementName, throwing
	 * XmlPullParserException if the document has no start tag or has a different root.
	 */
	private static void beginDocument(XmlPullParser parser, String firstElementName) throws XmlPullParserException, IOException {
	    int type;
	    while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        ;
	    }

	    if (type != XmlPullParser.START_TAG) {
	    	throw new XmlPullParserException("No start tag found");
	    }

	    if (!parser.getName().equals(firstElementName)) {
	    	throw new XmlPullParserException("Unexpected start tag: found " + parser.getName() + ", expected " + firstElementName);
	    }
	}
	
	/**
	 * Moves to the next start tag at any depth, nested or sibling, or to the end of the document,
	 * without checking element names.
	 */
	private static void nextElement(XmlPullParser parser) throws XmlPullParserException, IOException {
	    int type;
	    while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        ;
	    }
	}
}
