/*
 * Converts between day numbers, text and bytes. A day number counts whole days from a fixed base
 * second. toCalendar and formatDate turn a day number back into a date, today and todayBytes give
 * the current one, and the other helpers parse tenths, number lists and separated fields or format
 * values and times.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Contains methods for formatting and parsing dates and other values as text. 
 */
public class DateUtil {
	/**
	 * Added to every day number that today() returns, which shifts the day treated as current;
	 * toCalendar does not apply it.
	 */
	public static int dayOffset = 0;
	
	public static short parseTenths(String string){
		try{
			short value = 0;
			// value is in tenths
			int split = string.indexOf('.');
			// With a point, "1.5" gives 1*10 + 5 = 15; without one, "3" gives 30. Any part that
			// cannot be parsed makes the method return -1.
			if(split != -1){
				value = (short)(Short.parseShort(string.substring(0, split)) * 10);
				value += Short.parseShort(string.substring(split + 1));
			}else{
				value = (short)(Short.parseShort(string) * 10);
			}
			
			return value;
		}catch(NumberFormatException e){
			return -1;
		}
	}
	
	public static String formatDate(short daysSince){
		Calendar calendar = toCalendar(daysSince);
		// Calendar months start at zero, hence the +1; a result looks like "3-7" and has no year.
		return (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	public static Calendar toCalendar(short daysSince){
		long seconds, millis;
		// The 86400L literal makes the multiplication long, so large day counts do not overflow
		// int; each day adds 86400 seconds to the base.
		seconds = daysSince * 86400L + 1072911600L;
		millis = seconds * 1000L;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(millis));
		
		return calendar;
	}
	
	public static String formatValue(short value, float multiplier){
		return formatFloat(value * multiplier);
	}
	
	public static String formatTime(long ms){
		long seconds;
		seconds = ms / 1000L;
		String second = String.valueOf(seconds % 60L);
		int secondDigits = second.length();
		String minute = String.valueOf(seconds / 60L);
		// A single-digit second gets a leading zero, so 65000 ms gives 65 s and then "1:05".
		// Minutes are never carried into hours.
		return minute + ':' + (secondDigits == 1 ? "0" : "") + second;
	}
	
	/**
	 * returns the output from Float.toString(float) truncated at the first decimal place.
	 */
	public static String formatFloat(float value){
		String string = String.valueOf(value);

		int index = string.indexOf(".");
		if(index == -1) return string;
		// Keeps exactly one digit after the point and does not round, so 2.57f gives "2.5".
		return string.substring(0, index + 2);
	}
		
	public static short today(){
		// Integer division means the day number grows only after each full 86400 seconds past the
		// base; the result is then narrowed to short.
		return (short)(((new Date().getTime() / 1000L) - 1072911600L) / 86400L + dayOffset);
	}
	public static byte[] todayBytes(){
		byte[] bytes = new byte[2];
		short current = today();
		// Stores the high byte first, so day 300 (0x012C) gives {0x01, 0x2C}.
		bytes[0] = (byte)(current >> 8);
		bytes[1] = (byte)(current & 0xFF);
		return bytes;
	}
	
    /**
    * Split String by chosen separator.
    */
	public static String[] split(char separator, String string){
		char[] analyzedString = string.toCharArray();
		int tokenCount = 1;//start at one to account for last token
		for(int i = 0; i < analyzedString.length; i++){
			if(analyzedString[i] == separator) tokenCount++;
		}
		
		String[] tokens = new String[tokenCount];
		int index;
		// Each separator ends one token, so "a,,b" gives {"a","","b"}, and a trailing separator
		// yields a final empty token.
		for(int i = 0; i < tokens.length; i++){
			index = string.indexOf(separator);
			if(index == -1){
				tokens[i] = string;
				break;
			}else{
				tokens[i] = string.substring(0, index);
				string = string.substring(index + 1, string.length());
			}
		}
	
		return tokens;
	}
	
	public static int[] parseInts(String[] strings) throws IOException{
		int[] integers = new int[strings.length];
		// A non-numeric entry throws NumberFormatException out of this loop.
		for(int i = 0; i < integers.length; i++) integers[i] = Integer.parseInt(strings[i]);
		return integers;
	}
	
	public static short[] parseShorts(String[] strings) throws IOException{
		short[] shorts = new short[strings.length];
		for(int i = 0; i < shorts.length; i++) shorts[i] = Short.parseShort(strings[i]);
		return shorts;
	}
}
