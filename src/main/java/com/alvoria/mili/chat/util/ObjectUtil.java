/*
 * Round-trips objects in memory through standard Java serialization, with objectToByte and
 * byteToObject as inverses. Neither method throws: any failure is printed and null is returned, so
 * callers must check for null.
 */
package com.alvoria.mili.chat.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Object转换为字节数组,或字节数组转换为Object 通用函数
 */
public class ObjectUtil { 
	
	/** 
	 * 把一个Object转换成byte数组 
	 */ 
	public static byte[] objectToByte(Object any) { 

		byte[] temp = null; 
		try{ 
			// 把一个Object转换成字节流 
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream(); 
			ObjectOutputStream stream = new ObjectOutputStream(byteOut); 
			stream.writeObject(any); 
			temp = byteOut.toByteArray(); 
			//关闭ObjectOutputStream实例以释放系统资源
			byteOut.close(); 
			stream.close(); 
		}catch(Exception e){ 
			e.printStackTrace();
		} 
		return temp;  

	} 

	/** 
	 * 把byte数组转换成一个Object 
	 */ 
	public static Object byteToObject(byte[] buff) {  
		// A null array, or bytes not produced by serialization, makes the stream constructor or
		// readObject throw, which the catch turns into a null result.
		Object anyObject = null; 
		try{ 
			// byte数组转换成字节输入流 
			ByteArrayInputStream byteIn = new ByteArrayInputStream(buff); 
			ObjectInputStream stream = new ObjectInputStream(byteIn); 
			// 通过反序列化获取Object对象 
			anyObject = stream.readObject(); 
			//关闭ObjectInputStream实例以释放所有相关资源 
			byteIn.close(); 
			stream.close(); 
		}catch(Exception e){ 
			e.printStackTrace();
		} 
		return anyObject; 
	} 
}
