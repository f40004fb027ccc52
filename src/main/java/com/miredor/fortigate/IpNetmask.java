/*
 * Parses a dotted "a.b.c.d/n" address with a prefix length into four address octets and four mask
 * octets, and derives the network and broadcast addresses as packed 32-bit ints. Static helpers
 * convert between dotted strings and packed ints. Bad input only clears the valid flag and never
 * throws, so callers check isValid() before using the results.
 */
package com.miredor.fortigate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IpNetmask{
	int[] address;
	int[] mask;
	boolean valid;
	public IpNetmask(String s){
		this.address = new int[4];
		this.mask = new int[4];
		this.valid = true;
		int maskBits = 0;
		// Maps 0 to 8 remaining prefix bits to one mask octet. The loop gives each octet up to 8
		// bits and then subtracts 8, so /20 gives 255, 255, 240 and 0.
		int[] masks = new int[9];
		masks[0] = 0x000;
		masks[1] = 0x080;
		masks[2] = 0x0c0;
		masks[3] = 0x0e0;
		masks[4] = 0x0f0;
		masks[5] = 0x0f8;
		masks[6] = 0x0fc;
		masks[7] = 0x0fe;
		masks[8] = 0x0ff;
		Pattern pattern = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})/(\\d{1,2})");
		Matcher matcher = pattern.matcher(s);
		if(matcher.matches()){
			maskBits = new Integer(matcher.group(5)).intValue();
			// A prefix above 32 leaves the mask all zero, but the address octets are still parsed
			// below.
			if(maskBits <= 32){
				for(int i = 0; i < 4; i++){
					if(maskBits > 8){
						this.mask[i] = new Integer(masks[8]).intValue();
					}
					else if(maskBits < 0){ 
						this.mask[i] = 0;
					}
					else{
						this.mask[i] = new Integer(masks[maskBits]).intValue();
					}
					maskBits -= 8;
				}
			}
			else{
				this.valid = false;
			}
			int da = 0;
			for(int i = 1; i <= 4; i++){
				da = new Integer(matcher.group(i)).intValue();
				if(da < 256){
					this.address[i - 1] = da;
				}
				else{
					this.valid = false;
				}
			}
		}
		else{
			this.valid = false;
		}
	}
	public final int getNetwork(){
		int network = 0;
		for(int i = 0; i < 4; i++){
			network += (this.address[i] & this.mask[i]);
			if(i < 3){
				network <<= 8;
			}
		}
		return network;
	}
	public final int getBroadcast(){
		int broadcast = 0;
		for(int i = 0; i < 4; i++){
			// Sets the host bits of each octet to one, so the same input gives 0xC0A801FF.
			broadcast += (this.address[i] & this.mask[i]) | ((~this.mask[i]) & 0x0ff);
			if(i < 3){
				broadcast <<= 8;
			}
		}
		return broadcast;
	}
	public final boolean isValid(){
		return this.valid;
	}
	/**
	 * Returns -1 unless the string is four dotted numbers that are each at most 255.
	 */
	public static int ipToInt(String s){
		int ip = 0;
		boolean flag = false;
		Pattern pattern = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
		Matcher matcher = pattern.matcher(s);
		if(matcher.matches()){
			flag = true;
			for(int i = 1; i <= 4; i++){
				if(new Integer(matcher.group(i)).intValue() > 255){
					flag = false;
				}
			}
		}
		if(flag){
			for(int i = 1; i < 4; i++){
				ip |= new Integer(matcher.group(i)).intValue();
				ip <<= 8;
			}
			ip |= new Integer(matcher.group(4)).intValue();
		}
		else{
			ip = -1;
		}
		return ip;
	}
	public static String intToIp(int ip){
		int[] octets = new int[4];
		StringBuffer buffer = new StringBuffer();
		for(int i = 3; i>= 0; i--){
			octets[i] = ip & 0x0ff;
			ip >>=8;
		}
		for(int i = 0; i < 3; i++){
			buffer.append((new StringBuffer()).append(String.valueOf(octets[i])).append(".").toString());
		}
		buffer.append(octets[3]);
		return buffer.toString();
	}
}
