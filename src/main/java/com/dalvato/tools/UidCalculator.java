/*
 * Builds a uid string from three concatenated parts: up to 10 characters scrambled from a
 * contact's first name, last name and phone id, then a 14-character GMT timestamp, then up to 16
 * characters scrambled from device id, MSISDN and model. Each scramble chains space removal, right
 * rotations and 2-way and 3-way interleaves that pass data back and forth between two char
 * buffers. Part 1 depends only on its inputs, while part 4 uses random rotation steps, so two uids
 * built from the same contact and date can still differ.
 */
package com.dalvato.tools;

import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.sync.client.engine.engineclient.TDeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class UidCalculator {
	
	/**
	 * Part 1 keeps at most 10 chars, its input is zero-padded to at least 10 chars, and its first
	 * rotation step is 3.
	 */
	private static final int PART1_LENGTH = 10;
	private static final int PART1_ATTR3_MIN_SIZE = 10;
	private static final int PART1_FIRST_ROTATION = 3;
	private static final String PART23_FORMAT = "yyyyMMddHHmmss";
	private static final int PART4_LENGTH = 16;
	private String mFisrtName;
	private String mLastName;
	private String mPhoneLuid;
	private String mImei;	
	private String mMsisdn;
	private String mDeviceModel;
	private Random mRandom = new Random();	
	private static UidCalculator INSTANCE;
	/**
	 * Each instance owns its formatter; the constructor switches it to GMT before the first format
	 * call.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat( PART23_FORMAT );
	/**Formatted GMT date used as parts 2 and 3 of the uid*/
	private char[] mFormattedDate;
	
	/**
	 * Reuses INSTANCE when it is set, refreshing its date only if asked; otherwise it returns a
	 * new calculator whose date is taken at construction.
	 */
	public static UidCalculator getInstance(boolean a_UpdateDate){
		UidCalculator calculator;
		if(INSTANCE != null){
			if(a_UpdateDate){
				INSTANCE.mFormattedDate = INSTANCE.dateFormat.format(new Date()).toCharArray();
			}
			calculator = INSTANCE;
		}
		else
			calculator = new UidCalculator();
		return calculator;
	}
	
	protected UidCalculator() {
		
		// The zone has to be set before formatting, or the stored date would be in the device's
		// local zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		mFormattedDate = dateFormat.format(new Date()).toCharArray();
	
		// Part 4 inputs are filled from the device info only when a device exists; otherwise they
		// stay unset until setPart4Param is called.
		IDevice device  = DeviceFactory.getInstance();
		if( device != null ){
			TDeviceInfo minfo = DeviceFactory.getInstance().getSystemInfo();
			setPart4Param(minfo.TEL_DEVICE_ID, minfo.MSISDN, minfo.MODEL);
		}
	}
	
	public void setPart1Param(String a_FirstName, String a_LastName, String a_PhoneLuid){
		
		mFisrtName = a_FirstName;
		mLastName = a_LastName;
		mPhoneLuid = a_PhoneLuid;
	}
	
	public void setPart4Param(String a_Imei, String a_Msisdn, String a_DeviceModel){
		
		mImei = a_Imei;	
		mMsisdn = a_Msisdn;
		mDeviceModel = a_DeviceModel;
	}
	
	/**
	 * Null names become empty strings, and the phone id is padded so that names plus id reach 10
	 * chars.
	 */
	public String generateUid(String a_FirstName, String a_LastName, String a_PhoneLuid){
		String uid;
		StringBuilder stringBuilder;
		if(a_FirstName == null){
			a_FirstName = "";
		}
		if(a_LastName == null){
			a_LastName = "";
		}

		/**Fix the size of the phone local unique id*/
		a_PhoneLuid = fixStringMinSize(a_PhoneLuid, a_FirstName.length() + a_LastName.length(), PART1_ATTR3_MIN_SIZE);
		
		/**The id is composed by concatenating all the part*/
		stringBuilder = new StringBuilder();
		// The parts are joined in a fixed order: scrambled contact data, the stored date, then
		// scrambled device data.
		stringBuilder.append(generatePart1(a_FirstName, a_LastName, a_PhoneLuid));
		stringBuilder.append(generatePart23());
		stringBuilder.append(generatePart4(mImei, mMsisdn, mDeviceModel));
		uid = stringBuilder.toString();
		
		return uid;
	}
	
	public String generateUid(){
		return generateUid(mFisrtName, mLastName, mPhoneLuid);
	}
	
	/**
	 * Left-pads with '0' until name size plus string length reaches the minimum, e.g. nameSize 4,
	 * "12", min 10 gives "000012"; a null string is treated as empty, and a string that is already
	 * long enough is returned unchanged.
	 */
	public String fixStringMinSize(String a_String, int a_nameSize, int a_minSize){
		
		int count0;
		
		if (a_String == null) {
			a_String = "";
		}
		
		/***If the total size is less than the minimum size, prefix the string with 0's****/
		if( (a_String  == null) || ((a_nameSize + a_String.length()) < a_minSize)) {
			count0 = a_minSize - a_nameSize- a_String.length();
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < count0; i++) {
				builder.append('0');					
			}
			builder.append(a_String);
			a_String = builder.toString();
		}
		return a_String;
	}
	
	/**
	 * The two buffers swap roles at each step, so each step reads the other one's output. For
	 * "ABCDEFGHIJ": rotation gives "HIJABCDEFG", interleave2 gives "HJBDFIACEG", interleave3 gives
	 * "HDAGJFCBIE", and the first 10 chars are kept.
	 */
	protected char[] generatePart1(String a_FirstName, String a_LastName, String a_PhoneLuid){
		char[] temp1;
		char[] temp2;
		
		temp1 = concateneWithoutSpace(a_FirstName, a_LastName, a_PhoneLuid);
		temp2 = rightRotation(temp1, PART1_FIRST_ROTATION);
		interleave2(temp2, temp1);
		interleave3(temp1, temp2);
		
		return getSubArray(temp2, 0, PART1_LENGTH);
	}
	
	
	
	protected char[] generatePart23(){
		return mFormattedDate;
	}
	
	/**
	 * temp2 is a new buffer, and both rotations write back into temp1, which is why the result is
	 * cut from temp1. The steps come from nextInt over the array length, so each step is at least
	 * 0 and below the length.
	 */
	protected char[] generatePart4(String a_Imei, String a_Msisdn, String a_DeviceModel){
		char[] temp1;
		char[] temp2;
		/**Concatenate the parameters without spaces*/
		temp1 = concateneWithoutSpace(a_Imei, a_Msisdn, a_DeviceModel);

		/**Interleve 2 */
		temp2 = interleave2(temp1);

		/**Rotate by a random step*/
		rightRotation(temp2, temp1, mRandom.nextInt(temp2.length));

		/**Interleve 3*/
		temp2 = interleave3(temp1, temp2);

		/**Rotate by a random step*/
		rightRotation(temp2, temp1, mRandom.nextInt(temp2.length));
		
		return getSubArray(temp1, 0, PART4_LENGTH);
	}
	
	/**
	 * Only ' ' characters are removed; by Java string concatenation a null part adds the text
	 * "null".
	 */
	protected char[] concateneWithoutSpace(String a_Part1, String a_Part2, String a_Part3){
		char[] result;

		String string = (a_Part1 + a_Part2 + a_Part3).replaceAll(" ", "");  // remove spaces
		result = string.toCharArray();
		
		return result;
	}

	protected char[] interleave2(char[] a_source){
		return interleave2(a_source, new char[a_source.length]);
	}
	
	/**
	 * Even-index chars fill the front and odd-index chars fill the back, starting at ceil(n/2);
	 * for length 53 the front takes 27 chars.
	 */
	protected char[] interleave2(char[] a_source,char[] a_result){

		int semiLenght = (a_source.length + 1) / 2;
		int index;
		boolean evenIndex;
		
		for ( int i = 0; i < a_source.length; i++) {
			evenIndex = ((i % 2)==0);
			index = i/2;
			if(evenIndex) {
				a_result[index] = a_source[i];
			}else {
				a_result[semiLenght + index] = a_source[i];
			}
		}
		return a_result;
	}
		
	protected char[] interleave3(char[] a_source){
		return interleave3(a_source, new char[a_source.length]);
	}
	
	/**
	 * Chars with index mod 3 equal to 0, 1 and 2 form three blocks. Block 1 holds ceil(n/3) chars
	 * and block 2 holds round-up of (n+1)/3; for n=29 the blocks start at 0, 10 and 20.
	 */
	protected char[] interleave3(char[] a_source,char[] result){
		int firstStart = (a_source.length + 2) / 3;
		int secondStart = (a_source.length + 1) / 3;
		int index; 
		int modulo;
		
		for (int i = 0; i < a_source.length; i++) {
			modulo = i % 3;
			index = i/3;
			if(modulo == 0)
				result[index] = a_source[i];
			else if(modulo == 1)
				result[firstStart + index] = a_source[i];
			else
				result[firstStart + secondStart + index] = a_source[i];
		}
		return result;
	}
	
	protected char[] rightRotation(char[] a_Source, int a_Step){
		return rightRotation(a_Source, new char[a_Source.length], a_Step);
	}
	
	/**
	 * Step must be between 0 and length; the last step chars wrap to the front, e.g. "A..Z" by 3
	 * gives "XYZA..W".
	 */
	protected  char[] rightRotation(char[] a_Source, char[] a_Result, int a_Step){
		
		int length = a_Source.length;
		/**
		 * copy source[0] => source[length - step - 1] into result[step] => result[length - 1]
		 */
		System.arraycopy(a_Source, 0, a_Result, a_Step, length - a_Step);
		/**
		 * copy source[length - step] => source[length - 1] into result[0] => result[step - 1]
		 */
		System.arraycopy(a_Source, length - a_Step, a_Result, 0, a_Step);
		
		return a_Result;
	}
	
	/**
	 * Copy at most a_Stop - a_Start characters of the source starting at a_Start
	 */
	protected char[] getSubArray(char[] a_Source, int a_Start, int a_Stop){
	
		char[] result;
		int length = Math.min((a_Stop - a_Start), a_Source.length);
		result = new char[length];
		
		System.arraycopy(a_Source, a_Start, result, 0, length);
		
		return result;
	}
}
