/*
 * Turns a SIM slot index into a subscription id with SubscriptionManager.getSubId, which here
 * yields a long array, and passes that id to TelephonyManager queries for line number and network
 * operator name. It also reads the call state and the subscriber id. Each public method catches
 * any exception, logs it and returns a default: "" for number and operator name, null for
 * subscriber id, and CALL_STATE_IDLE for call state.
 */
package com.teltario.flipcover2.hideapi;

import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

@SuppressWarnings("deprecation")
public final class HideAPI50
{
    private static final String TAG = "HideAPI50";
    /**
     * Returned by getSubIdBySlotId when no id is found and the SDK level is exactly LOLLIPOP; on
     * every other level INVALID_SUB_ID_5_1 is returned instead.
     */
    private static final long   INVALID_SUB_ID      = -1000;
    private static final long   INVALID_SUB_ID_5_1  = -1;
    
    /**
     * Only element 0 of the array is used; a null or empty array gives -1000 on SDK 21 and -1 on
     * any other level, and that value is still passed on to the telephony call.
     */
    static private long getSubIdBySlotId(int simIndex)
    {
        long[] subId = SubscriptionManager.getSubId(simIndex);
        if (subId != null && subId.length > 0)
        {
            Log.d(TAG, "getSubIdBySlotId slotId = " + simIndex + ", subId[0] = " + subId[0]);
            return subId[0];// multi-sim should use the first one only
        }
        else
        {
            boolean useInvalidSubId5_0 = (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP); // Check for 5.0 only
            Log.d(TAG, "getSubIdBySlotId slotId = " + simIndex + ", return " + (useInvalidSubId5_0 ? INVALID_SUB_ID : INVALID_SUB_ID_5_1));
            return useInvalidSubId5_0 ? INVALID_SUB_ID : INVALID_SUB_ID_5_1;
        }
    }

    static public String getLineNumberBySimIndex(int simIndex, TelephonyManager telephonyManager)
    {
        String result = "";
        try
        {
            // getSubIdBySlotId runs twice, once for this log and once for the query, so its log
            // appears twice; result stays "" if either call throws.
            Log.d(TAG, "" + getSubIdBySlotId(simIndex));
            result = telephonyManager.getLine1NumberForSubscriber(getSubIdBySlotId(simIndex));
        }
        catch (Exception e)
        {
            Log.e(TAG, "getLineNumberBySimIndex()-- return = " + e.getMessage());
        }
        return result;
    }

    static public String getOperatorNameBySimIndex(int simIndex, TelephonyManager telephonyManager)
    {
        String result = "";
        try
        {
            Log.d(TAG, "" + getSubIdBySlotId(simIndex));
            result = telephonyManager.getNetworkOperatorName(getSubIdBySlotId(simIndex));
        }
        catch (Exception e)
        {
            Log.e(TAG, "getOperatorNameBySimIndex()-- return = " + e.getMessage());
        }
        return result;
    }

    static public int getCallStateInt(TelephonyManager telephonyManager)
    {
        int callState = TelephonyManager.CALL_STATE_IDLE;
        try
        {
            if (telephonyManager != null)
            {
                if (!telephonyManager.isMultiSimEnabled())
                {
                    callState = telephonyManager.getCallState();
                }
                else
                {
                    // On multi-SIM devices the state for subscription id 1 is read first, and the
                    // default getCallState decides only when that is idle, so a non-idle state
                    // there wins.
                    callState = telephonyManager.getCallState(1L);
                    if (callState == TelephonyManager.CALL_STATE_IDLE)
                    {
                        callState = telephonyManager.getCallState();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception ends with IDLE, since a non-idle value is never followed by a further
            // call that could throw.
            e.printStackTrace();
        }

        return callState;
    }

    /**
     * Tries to get the current subscriber id
     * @return null if failed to get subscriber id
     */
    static public final String getSubscriberId(int simIndex, TelephonyManager telephonyManager) {
        String result = null;
        try
        {
            // The first id of the slot is used; with no ids, or on single-SIM devices, the default
            // subscriber id is returned, and a null manager ends in the catch with null.
            if (telephonyManager.isMultiSimEnabled())
            {
                long[] subscription;
                subscription = SubscriptionManager.getSubId(simIndex);
                if (subscription != null && subscription.length > 0)
                {
                    result = telephonyManager.getSubscriberId(subscription[0]);
                }
                else
                {
                    result = telephonyManager.getSubscriberId();
                }
            }
            else
            {
                result = telephonyManager.getSubscriberId();
            }
        }
        catch(Exception ex){
            Log.e(TAG, ex.toString());
        }
        return result;
    }

}
