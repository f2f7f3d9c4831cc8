package com.alvoria.mili.commons.contact;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.alvoria.mili.chat.network.XAuth;

import java.util.ArrayList;

public class ContactsPicker {
	/**
	 * Only contacts whose HAS_PHONE_NUMBER equals '1' are returned. The value is compared as a
	 * string literal.
	 */
	private final static String CONTACTS_SELECTION = ContactsContract.Contacts.HAS_PHONE_NUMBER + "= '1'";
	private final static String[] CONTACTS_COLUMNS = {
			ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,ContactsContract.Contacts.HAS_PHONE_NUMBER
	};
	private final static String[] PHONE_COLUMNS = {
			ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.CONTACT_ID 
	};
	
	/**
	 * 添加电话号码。
	 */
	private static void addPhoneNumbers(ContentResolver cr, ArrayList<KXContact> contacts){
		// Reads every phone row on the device without a filter and matches each row to a contact
		// by CONTACT_ID. The cost grows as phone rows times contacts.
		Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				PHONE_COLUMNS, null, null, null);
		if(cursor != null && cursor.getCount() > 0){
			while(cursor.moveToNext()){
				
				String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				
				// Rows with an empty number are skipped. When contacts is null, no numbers are
				// attached.
				if(!TextUtils.isEmpty(phone) && contacts != null){
					for(KXContact contactx : contacts){
						if(contactx.contactId.equals(id) ){
							// withPhone removes duplicates, so a number listed twice for one
							// contact is kept once.
							contactx.withPhone(phone);
						}
					}
				}
			}
		}
	}

	/**
	 * Emits one "name,phone," pair per phone number, with both parts passed through XAuth.encode.
	 * For example, a contact with two numbers gives "n,p1,n,p2,". The result keeps the trailing
	 * comma and is empty when nothing has a number.
	 */
	public static String generateContactString(ArrayList<KXContact> contacts){
		StringBuilder result = new StringBuilder();
		if(contacts != null){
			for(KXContact contact : contacts){
				if(contact.phoneNumbers != null){							
					for(String str : contact.phoneNumbers){
						result.append(XAuth.encode(contact.displayName)).append(",").append(XAuth.encode(str)).append(",");
					}
				}
			}
		}
		return result.toString();
	}
	
	/**
	 * 获取手机中的联系人。
	 */
	public static ArrayList<KXContact> getContacts(ContentResolver cr){
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
				CONTACTS_COLUMNS, CONTACTS_SELECTION, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		// Stays null rather than empty when the query finds nothing, so callers must handle null.
		ArrayList<KXContact> contacts = null;
		if(cursor != null && cursor.getCount() > 0){
			contacts = new ArrayList<KXContact>();
			while(cursor.moveToNext()){
				String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				// Contacts without a display name are dropped.
				if(!TextUtils.isEmpty(displayName))contacts.add(new KXContact(id).withDisplayName(displayName));
			}
		}

		addPhoneNumbers(cr, contacts);
		
		return contacts;
	}
	
	/**
	 * 获取SIM卡中的联系人。
	 */
	private static ArrayList<KXContact> getSimContacts(ContentResolver cr){
		// SIM entries come from the icc/adn provider using the Contacts column names. Their
		// numbers are still taken from the main Phone table by id.
		Cursor cursor = cr.query(Uri.parse("content://icc/adn"),
				CONTACTS_COLUMNS, CONTACTS_SELECTION, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		ArrayList<KXContact> contacts = null;
		if(cursor != null && cursor.getCount() > 0){
			contacts = new ArrayList<KXContact>();
			while(cursor.moveToNext()){
				String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				if(!TextUtils.isEmpty(displayName))contacts.add(new KXContact(id).withDisplayName(displayName));
			}
		}
		
		addPhoneNumbers(cr,contacts);
		
		return contacts;
	}
}
