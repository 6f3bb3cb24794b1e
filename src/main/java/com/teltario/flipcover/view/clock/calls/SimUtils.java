/*
 * Wraps telephony lookups for a two-slot phone. Call data identifies a SIM by an int made from the
 * last nine digits of its IMSI, and getSimIndex compares such a value with both slots' IMSIs to
 * find slot 0 or 1. Other helpers read global settings, test whether both slots are ready, find
 * the phone account labelled for a slot, and fetch slot names, line numbers and operator names.
 * TelephonyManager and TelecomManager are cached in static fields on first use.
 */
package com.teltario.flipcover.view.clock.calls;

import android.content.Context;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.teltario.flipcover.util.Log;
import com.teltario.flipcover2.hideapi.HideAPI51;

import java.util.ArrayList;
import java.util.List;

public class SimUtils {

	/**
	 * This is set once from the first context passed in and reused for every later call.
	 */
	private static TelephonyManager tm = null;
	private static TelecomManager tc = null;

	private static TelephonyManager getTmInstance(Context context) {
		if (null == tm) {
			try {
				tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
			} catch (Exception e) {
				Log.d("SimUtils",
						"Fail to get TelephonyManager, Exception : "
								+ e.toString());
			}
		}

		return tm;
	}

	public static boolean isMultiSimEnabled(Context context) {
		boolean isMultiSimEnabled = false;
		try {
			// A null manager or any other failure is logged and treated as single-SIM.
			isMultiSimEnabled = getTmInstance(context).isMultiSimEnabled();
		} catch (Exception e) {
			Log.d("SimUtils", "isMultiSimEnabled(), Exception : " + e.toString());
		}

		return isMultiSimEnabled;
	}

	public static String getSubscriberId(Context context, int subscription) {
		String subscriberId = null;
		try {
			if (isMultiSimEnabled(context)) {
				// In multi-SIM mode the slot's first subscription id picks the IMSI, and with no
				// id the default subscriber is read. Any exception yields null.
				int[] subIds = SubscriptionManager.getSubId(subscription);
				if (subIds != null && subIds.length > 0) {
					subscriberId = getTmInstance(context).getSubscriberId(
							subIds[0]);
				} else {
					subscriberId = getTmInstance(context).getSubscriberId();
				}
			} else {
				subscriberId = getTmInstance(context).getSubscriberId();
			}
		} catch (Exception e) {
			Log.e("SimUtils", e.toString());
		}
		return subscriberId;
	}

	// Takes the last 9 digits of the IMSI as an int
	public static int convertIMSIToInt(String imsi) {
		int IMSIToInt = 0;
		// A null IMSI gives 0, and one shorter than nine characters or containing non-digits
		// throws. Nine digits always fit in an int; for example, 123456789012345 gives 789012345,
		// and leading zeros of the nine are dropped.
		if (imsi != null) {
			IMSIToInt = Integer
					.parseInt(reverseNL(reverseNL(imsi).substring(0, 9)));
		}
		return IMSIToInt;
	}

	private static String reverseNL(String s) {
		// This reverses the string recursively, one call per character.
		return (s.length() > 1) ? reverseNL(s.substring(1, s.length())) + s.charAt(0) : s;
	}

	public static int getReplyFromCall(Context context) {

		// A missing setting reads as 0; CallsView treats only the value 1 specially.
		return Settings.Global.getInt(context.getContentResolver(),
				"REPLY_FROM_CALL_LOG_TYPE", 0);
	}

	public static int getSimIndex(Context context, int simIndex) {
		int ret = -1;
		try {
			// A null IMSI converts to 0, so a value of 0 can match a slot. Slot 0 wins if both
			// slots give the same value, and no match or any exception returns -1.
			int msim1IMSI = convertIMSIToInt(getSubscriberId(context, 0));
			int msim2IMSI = convertIMSIToInt(getSubscriberId(context, 1));
			if (msim1IMSI == simIndex) {
				ret = 0;
			} else if (msim2IMSI == simIndex) {
				ret = 1;
			}
		} catch (Exception ex) {
		}
		return ret;
	}

	public static boolean isHave2Sim(Context context) {
		boolean ret = false;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasSim1 = false;
		boolean hasSim2 = false;
		// Slot indices 0 and 1 are passed straight to getSimState, and the result is true only
		// when both report ready.
		if (tm
				.getSimState(0) == TelephonyManager.SIM_STATE_READY) {
			hasSim1 = true;
		}
		if (tm
				.getSimState(1) == TelephonyManager.SIM_STATE_READY) {
			hasSim2 = true;
		}
		if (hasSim1 && hasSim2) {
			ret = true;
		}

		return ret;
	}

	public static List<Integer> getSimIndexList(Context context) {

		List<Integer> ret = new ArrayList<Integer>();
		// The list always has two entries, slot 0 then slot 1, with 0 for a null IMSI.
		ret.add(convertIMSIToInt(getSubscriberId(context, 0)));
		ret.add(convertIMSIToInt(getSubscriberId(context, 1)));

		return ret;
	}

	public static PhoneAccountHandle getSimCardPhoneAccountHandle(
			Context context, int slotId) {
		PhoneAccountHandle handle = null;
		String labelIndex;
		// Slot 0 looks for the label SUB 01 and any other slot for SUB 02, and slot 0 also accepts
		// the single-SIM label. The first matching account is returned; a negative slot, no match
		// or any exception gives null.
		if (slotId == 0){
			labelIndex = "SUB 01";
		} else {
			labelIndex = "SUB 02";
		}
		String labelIndexForSingleSim ="SIM card, slot: Unknown";
		try {
			if (slotId >= 0) {
				List<PhoneAccountHandle> accountHandles =
						getTcInstance(context).getCallCapablePhoneAccounts();
				Log.d("SimUtils", "accountHandles size = "+accountHandles.size());
				for (int i = 0; i < accountHandles.size(); i++) {
					PhoneAccount phoneAccount = getTcInstance(
							context).getPhoneAccount(accountHandles.get(i));
            CharSequence label = phoneAccount.getLabel();
            Log.d("SimUtils", "[getSimCardPhoneAccountHandle] PhoneAccountHandle label = " + label);
            if (labelIndex.equals(label) || (slotId == 0 && labelIndexForSingleSim.equals(label))) {
							handle = accountHandles.get(i);
						return handle;
            }
         }
          Log.d("SimUtils", "[getSimCardPhoneAccountHandle] PhoneAccountHandle is null");
          return null;
        } else {
          Log.d("SimUtils", "[getSimCardPhoneAccountHandle] subscription < 0");
          return null;
        }
      } catch (Exception e) {
          Log.d("SimUtils", "[getSimCardPhoneAccountHandle] PhoneAccountHandle is null, Exception : " + e.toString());
          return null;
        }
	}

	private static TelecomManager getTcInstance(Context context) {
		if (null == tc) {
			try {
				tc = (TelecomManager) context
						.getSystemService(Context.TELECOM_SERVICE);

			} catch (Exception e) {
				Log.d("SimUtils",
						"Fail to get TelecomManager, Exception : "
								+ e.toString());
			}
		}
		return tc;
	}
	public static String getSlotNameSubscription(Context c,int slotId){
		String value = "";
		try{
			if(slotId==0){
				value = Settings.Global.getString(c.getContentResolver(),
						"multi_sim_one_slot_name");
			}else if(slotId==1){
				value = Settings.Global.getString(c.getContentResolver(),
						"multi_sim_two_slot_name");
			}
		}
		catch(Exception e){
		}
		// A null or empty setting value falls back to SIM 1 or SIM 2, and slots other than 0 and 1
		// return an empty string.
		if(TextUtils.isEmpty(value)){
			Log.d("SimUtils", "getSlotNameSubscription() value is empty");
			value = "";
			if(slotId==0){
				value = "SIM 1";
			}else if(slotId==1){
				value = "SIM 2";
			}
		}
		Log.d("SimUtils", "getSlotNameSubscription()-- return = " + value);
		return value;
	}
	public static String getLineNumberBySimIndex(Context c,int slotId){	
		String ret = "";
		try{
			// The subscription id is only logged; the slot index itself goes to HideAPI51, and any
			// exception leaves the empty string.
			Log.d("SimUtils",""+SimUtils.getSubIdBySlotId(slotId));
			TelephonyManager tm = (TelephonyManager)c. getSystemService(Context.TELEPHONY_SERVICE);
			ret = HideAPI51.getLineNumberBySimIndex(slotId, tm);
		}catch(Exception ex){
			Log.e("SimUtils","getLineNumberBySimIndex()-- return = " + ex.getMessage());
		}
		
		return ret;
	}
	public static String getOperatorNameBySimIndex(Context c,int slotId){	
		String ret = "";
		try{
			// As with the line number, any exception returns an empty string.
			Log.d("SimUtils",""+SimUtils.getSubIdBySlotId(slotId));
			TelephonyManager tm = (TelephonyManager)c. getSystemService(Context.TELEPHONY_SERVICE);
			ret = HideAPI51.getOperatorNameBySimIndex(slotId, tm);
		}catch(Exception ex){
			Log.e("SimUtils","getOperatorNameBySimIndex()-- return = " + ex.getMessage());
		}
		
		return ret;
	}
	
	public static long getSubIdBySlotId(int slotId)
    {
        // -1000 is returned when the slot has no subscription id.
        long subIdResult = -1000L;

        int[] subId = SubscriptionManager.getSubId(slotId);

        
        if ((subId != null) && (subId.length > 0)) {
            Log.d("SimUtils", "getSubIdBySlotId slotId = " + slotId + ", subId[0] = " + subId[0]);
            subIdResult = subId[0];
        } else {
            Log.d("SimUtils", "getSubIdBySlotId slotId = " + slotId + ", return -1000");
        }

        return subIdResult;
    }
	public static int getMulitSimVoicePrompt(Context context) {
		int ret =-1;
		try{
			// With no default given, a missing setting throws and the method returns -1.
			ret = Settings.Global.getInt(context.getContentResolver(),"multi_sim_voice_prompt");
		}catch(Exception ex){
			Log.d("SimUtils","getMulitSimVoicePrompt error:"+ex.getMessage());
		}
		return ret ; 
	}
}
