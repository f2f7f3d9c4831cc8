/*
 * Enumerations here tie each constant to an integer stored in a database, and Gender.valueOf(int)
 * and FaceType.valueOf(int) turn such an integer back into a constant by handing their values()
 * arrays to the shared generic get. FaceType also carries a friend limit plus allowed operation
 * and push types, both arrays null for FAKE_NAME_A.
 */
package com.alvoria.mili.chat.constant;

import com.alvoria.mili.chat.util.IWithDbIntValueEnum;

public class Constant {	
	public enum OperationType{
		INVITE_FRIEDN,
		SEARCH_FRIEND,
		ADD_FRIEND;
	}
	
	public enum PushType{		
		PUSH_UGC,		
		PUSH_MESSAGE;		
	}
	
	public enum Gender implements IWithDbIntValueEnum<Gender>{
		UNKNOWN(-1),		
		MALE(0),
		FEMALE(1),;
		
		int valueInDatabase;
		
		Gender(int value){
			this.valueInDatabase=value;
		}
		
		public static Gender valueOf(int value) {						
			return get(value,values());			
		}

		@Override
		public int getValueInDB() {
			return this.valueInDatabase;
		}
	}	
	
	public enum FaceType implements IWithDbIntValueEnum<FaceType>{
		NORMAL(
				0,
				50,
				new OperationType[] {
						OperationType.INVITE_FRIEDN,
						OperationType.SEARCH_FRIEND,
						OperationType.ADD_FRIEND },
				new PushType[] {
						PushType.PUSH_UGC, PushType.PUSH_MESSAGE }
				),
		FAKE_NAME_A(1,200,null,null),;
		
		public int valueInDatabase;
		int maxFriendNum;		
		OperationType[] operations;
		PushType[] pushType;
		
		FaceType(int value,int maxFriendNumber,OperationType[] operationTypes,PushType[]pushTypes){
			this.valueInDatabase=value;
			this.maxFriendNum=maxFriendNumber;
			this.operations=operationTypes;
			this.pushType=pushTypes;
		}
		
		public static FaceType valueOf(int value){
			return get(value,values());
		}

		@Override
		public int getValueInDB() {
			return this.valueInDatabase;
		}		
	}
	
	/**
	 * Scans in declaration order and returns the first constant whose getValueInDB equals value,
	 * else null: Gender.valueOf(1) gives FEMALE, valueOf(7) gives null.
	 */
	public static <E extends IWithDbIntValueEnum<E>> E get(int value,E[] iwdives){
		 for (E iwdive:iwdives){
			 if(value==iwdive.getValueInDB())
				 return iwdive;
		 }
		 return null;
	}
}
