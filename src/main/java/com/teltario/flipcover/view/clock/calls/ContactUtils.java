/*
 * Reads the Android contacts provider. It resolves a phone number to visible contact ids, tests a
 * contact's membership in groups titled VIP, and collects email addresses for a set of contact
 * ids. getImportantIds and haveVipContact both take their non-deleted VIP group ids from
 * getVipGroupIds and match them against the data1 column of membership rows. Every query except
 * the one in haveVipContact closes its cursor in a finally block.
 */
package com.teltario.flipcover.view.clock.calls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.teltario.flipcover.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class ContactUtils {

	private static final String TAG = ContactUtils.class.getName();

	
	public static List<Long> getContactIDForPhoneNumber(Context context,
			String number) {
		// A LinkedHashSet drops contact ids returned more than once while keeping the lookup
		// order.
		Set<Long> contactIDs = new LinkedHashSet<Long>();

		// Invoke the lookup

		String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup._ID };
		Uri contactUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(contactUri,
				projection, null, null, null);

		// Iterate over the results

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long contactID = cursor.getLong(cursor
							.getColumnIndex(ContactsContract.PhoneLookup._ID));
					String displayName = cursor.getString(cursor
							.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					// This costs one extra provider query per lookup row, and only contacts in a
					// visible group are kept.
					boolean isVisible = isVisible(context,
							getUriForContactId(contactID));
					if (isVisible) {
						contactIDs.add(contactID);
					}
				}
			} finally {
				cursor.close();
			}
		}

		// Return the results

		return new ArrayList<Long>(contactIDs);
	}

	public static boolean isVisible(Context context, Uri contactUri) {
		int visible = 0;
		String[] projection = new String[] {
				ContactsContract.Contacts.IN_VISIBLE_GROUP,
		};
		String selection = null;
		String[] selectionArgs = null;

		Cursor cursor = context.getContentResolver().query(contactUri,
				projection, selection, selectionArgs, null);

		if (cursor != null) {
			try {

				// Only the first row counts; no row or a null cursor leaves 0, so the contact
				// reads as not visible.
				if (cursor.moveToFirst()) {
					visible = cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		}
		return visible == 1;

	}

	public static boolean isVIP(Context context, long contactId) {
		boolean ret = false;
		// This matches the contact's group-membership rows whose data1 holds the id of a group
		// titled VIP in the table named here; any matching row makes the result true.
		String selection = ContactsContract.Data.CONTACT_ID + " = " + contactId
				+ " AND " + ContactsContract.Contacts.Data.DATA1 + " in (select "
				+ ContactsContract.Groups._ID + " from "
				+ "asus_global_groups"
				+ " where " + ContactsContract.Groups.TITLE + " = 'VIP') AND "
				+ ContactsContract.Contacts.Data.MIMETYPE + "='"
				+ ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
				+ "'";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.Data.CONTACT_ID },
					selection, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				ret = true;
				Log.i("phonevip", "Vip contact found for contact_id "
						+ contactId);
			} else {
				Log.i("phonevip", "no vip contact for contact_id " + contactId);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ret;
	}

	private static List<Integer> getVipGroupIds(Context context) {

		List<Integer> groupIds = new ArrayList<Integer>();

		String[] projection = new String[] {
				ContactsContract.Groups._ID,
				ContactsContract.Groups.TITLE };
		// Rows flagged deleted are left out, so a removed VIP group is not matched.
		String[] selectionArgs = new String[] { "VIP" };
		Cursor c = context
				.getContentResolver()
				.query(ContactsContract.Groups.CONTENT_SUMMARY_URI,
						projection,
						ContactsContract.Groups.TITLE
								+ "=? AND deleted!='1' ", selectionArgs, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {

					int groupId = c.getInt(0);
					groupIds.add(groupId);
				}
			} finally {
				c.close();
			}
		}

		return groupIds;
	}

	public static Uri getUriForContactId(long contactId) {

		// The id is appended as the last path segment of the contacts content URI, the form that
		// isVisible queries.
		return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
				String.valueOf(contactId));

	}

	public static Set<Long> getImportantIds(Context context) {
		Set<Long> importantIdSet = new HashSet<Long>();
		List<Integer> vipGroupIds = getVipGroupIds(context);

		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,
		};
		// The ids are joined into a list such as data1 IN(4,9), and the contact id of every
		// matching Data row is kept; the HashSet removes repeats.
		String selection = "data1 IN(" + TextUtils.join(",", vipGroupIds) + ")";
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, projection, selection, null,
				null);

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					importantIdSet.add(cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}
		return importantIdSet;
	}

	public static List<String> getEmails(Context context,
			Iterable<Long> contactIds) {

		List<String> emailAddresses = new ArrayList<String>();

		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Email.DATA,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID
		};
		// The first column of every row, the address, is collected for any of the given contacts,
		// and duplicates are kept.
		String selection = "contact_id IN(" + TextUtils.join(",", contactIds)
				+ ")";
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				projection, selection, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// A failure reading one row is swallowed so that the remaining addresses are
					// still collected.
					try {
						emailAddresses.add(cursor.getString(0));
					} catch (Exception e) {
					}
				}
			} finally {
				cursor.close();
			}
		}
		return emailAddresses;

	}

	/**
	 * The contacts argument must be a ready SQL list with parentheses, such as (3,7), since it is
	 * appended after "contact_id in". The method returns false for null input, when no VIP group
	 * exists, or when any step throws, including a null cursor.
	 */
	public static boolean haveVipContact(Context context, String contacts) {
		boolean ret = false;
		if (contacts == null)
			return ret;

		List<Integer> vipGroupIds = getVipGroupIds(context);
		if (vipGroupIds.size() == 0)
			return ret;
		// The group list is built by hand, so ids 4 and 9 give (4,9).
		String vips = "(";
		for (int vipGroupId : vipGroupIds) {
			if ("(".equals(vips))
				vips += String.valueOf(vipGroupId);
			else
				vips += "," + String.valueOf(vipGroupId);
		}
		vips += ")";

		try {
			String[] projection = new String[] {
					ContactsContract.Data.CONTACT_ID,
					ContactsContract.Data.DATA1 };
			String selection = "contact_id in " + contacts + " AND "
					+ ContactsContract.Data.MIMETYPE + "=? AND "
					+ ContactsContract.Data.DATA1 + " in " + vips;
			String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE };

			Log.d(TAG, "selection:" + selection);
			Log.d(TAG, "contacts:" + contacts);
			Log.d(TAG, "vips:" + vips);

			Cursor cursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, projection, selection,
					selectionArgs, null);
			// One matching membership row is enough.
			if (cursor.moveToNext())
				ret = true;
			cursor.close();
		} catch (Exception e) {
			Log.d(TAG, "Exception:" + e.getMessage());
		}

		return ret;
	}
}
