/*
 * Same slot-to-subscription lookup as the long-id variant, but getSubId here yields an int array,
 * so ids are ints and the line number comes from getLine1Number(int). Each public method catches
 * any exception, logs it and returns a default: "" for number and operator name, null for
 * subscriber id, and CALL_STATE_IDLE for call state. Only getCallStateInt works without a slot
 * index.
 */
package com.teltario.flipcover2.hideapi;

import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class HideAPI51
{
    private static final String TAG = "HideAPI51";
    /**
     * Returned by getSubIdBySlotId when the slot has no id and the SDK level is exactly LOLLIPOP;
     * every other level gets INVALID_SUB_ID_5_1.
     */
    private static final int   INVALID_SUB_ID      = -1000;
    private static final int   INVALID_SUB_ID_5_1  = -1;
    
    /**
     * Only element 0 is used; a null or empty array gives -1000 on SDK 21 and -1 on any other
     * level, and callers pass that value on unchanged.
     */
    private static int getSubIdBySlotId(int simIndex)
    {
        int[] subId = SubscriptionManager.getSubId(simIndex);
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
            // The lookup runs twice, once for logging and once for the query; any exception leaves
            // result as "".
            Log.d(TAG, "" + getSubIdBySlotId(simIndex));
            result = telephonyManager.getLine1Number(getSubIdBySlotId(simIndex));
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
                    // Subscription id 1 is queried first on multi-SIM devices, and only an idle
                    // result there falls back to the default call state.
                    callState = telephonyManager.getCallState(1);
                    if (callState == TelephonyManager.CALL_STATE_IDLE)
                    {
                        callState = telephonyManager.getCallState();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception returns IDLE, because a non-idle value is never followed by another
            // call.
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
            // On multi-SIM devices the slot's first subscription id is used; an empty or null
            // array, or a single-SIM device, falls back to the default subscriber id, and any
            // exception returns null.
            if (telephonyManager.isMultiSimEnabled())
            {
                int[] subscription;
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
