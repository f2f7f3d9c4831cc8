package com.alvoria.mili.commons.contact;

import com.alvoria.mili.chat.util.IWithDbIntValueEnum;
import com.alvoria.mili.chat.util.PinYinUtils;

import java.util.ArrayList;

/**
 * A device contact with its display name, the pinyin of that name and distinct phone numbers. New
 * instances start as contactonly.
 */
public class KXContact {

	public String getContactId() {
        return contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getNamePinyin() {
        return namePinyin;
    }

    String contactId;

    String displayName;
	String namePinyin;
	ArrayList<String> phoneNumbers;
	private long user_id;

	public long getUser_id() {
		return user_id;
	}
	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}
	ContactType type;
	
	public int getIsFriend() {
		return isFriend;
	}
	public void setIsFriend(int isFriend) {
		this.isFriend = isFriend;
	}
	private int isFriend = 0;
	
	public enum ContactType implements IWithDbIntValueEnum<ContactType>{
		unknown(-1), contactonly(0), friend(1), stranger(2), self(3);
		
		int valueInDb;
		private ContactType(int value){
			this.valueInDb = value;
		}
		
		/**
		 * Maps a stored int back to a type. Any value not listed yields unknown.
		 */
		public static ContactType valueOf(int inputValue){
			for(ContactType ct : values()){
				if(ct.getValueInDB() == inputValue){
					return ct;
				}
			}
			return unknown;
		}
		@Override
		public int getValueInDB() {
			return this.valueInDb;
		}
	}
	
	public KXContact(String contactId){
		this.contactId = contactId;
		this.type = ContactType.contactonly;
	}
	
	/**
	 * Returns null, not an empty array, when there are no numbers.
	 */
	public String[] getPhoneNumberArray() {
		int count = phoneNumbers==null?0:phoneNumbers.size();
		
		if(count>0) {
			String[] array = new String[count];
			for(int i=0;i<count;i++) {
				array[i]=phoneNumbers.get(i);
			}
			return array;
		}else 
			return null;
	}
	
	public boolean hasPhoneNum(String number) {
		if(phoneNumbers == null || phoneNumbers.size() == 0)
			return false;
		for(int i = 0 ; i < phoneNumbers.size() ; i ++) {
			// String.valueOf turns a null entry into "null", so a null element never throws here.
			if(String.valueOf(phoneNumbers.get(i)).equals(number)) {
				return true; 
			}
		}
		
		return false;
	}

	private void ensurePhoneNumber(){
		if(phoneNumbers==null)phoneNumbers = new ArrayList<String>();
	}

	public KXContact withContactType(ContactType type) {
		this.type = type;
		return this;
	}
	
	public KXContact withContactType(int type) {
		this.type = ContactType.valueOf(type);
		return this;
	}
	
	public KXContact withDisplayName(String displayName) {
		this.displayName = displayName;
		// The pinyin is recomputed on every call, which keeps it in step with displayName. Set the
		// name only through this method.
		this.namePinyin = PinYinUtils.getInstance().getPinYinString(this.displayName);
		return this;
	}
	
	/**
	 * 添加号码，并去掉列表中重复的号码。
	 */
	public KXContact withPhone(String phone) {
		ensurePhoneNumber();
		//去重
		phoneNumbers.remove(phone);
		phoneNumbers.add(phone);
		return this;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("KXContact>>");
		sb.append(" name=").append(displayName)
		.append(" pinyin=").append(namePinyin);
		return sb.toString();
	}
}
