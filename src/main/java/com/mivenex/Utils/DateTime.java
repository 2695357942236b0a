/*
 * Converts between date strings and epoch times and renders timestamps, using SimpleDateFormat or
 * a custom pattern made of single letters. Inputs that are too small to be millisecond values are
 * taken as seconds and multiplied by 1000. format(long, String, int) walks the pattern one
 * character at a time, replacing letters with Calendar fields and copying every other character.
 * It can also append digits from gsDateTimeSequence, a counter shared by all calls.
 */
package com.mivenex.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTime {
	public static final long secOfDay = 86400;

	public static long gsDateTimeSequence = 1;
	public static int gsTreeValDateTimeVal = 1;

	/**
	 * The raw offset in seconds, with daylight saving not included; for example, UTC+8 gives
	 * 28800.
	 */
	public static int timezone() {
		TimeZone timeZone = TimeZone.getDefault();
		int timeOffset = timeZone.getRawOffset() / 1000;
		return timeOffset;
	}

	/**
	 * Returns seconds since the epoch, or 0 when the text does not match the format.
	 */
	public static long parser(String sdate, String sformat) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(sformat);// the
																	// format of
																	// date
		long date = 0;
		try {
			date = dateFormat.parse(sdate).getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	public static String fomatDate(long atime, String format) {
		// Values below 100000000000 are taken as seconds, so 1700000000 becomes 1700000000000 ms.
		if (atime < 100000000000l)
			atime = atime * 1000l;
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(new Date(atime));
	}

	public static String fomatGmtDate(long atime, String format) {
		if (atime < 100000000000l)
			atime = atime * 1000l;
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(new Date(atime));
	}

	/**
	 * A 10-digit string is seconds and is padded with "000" to milliseconds, and 13 digits are
	 * used as milliseconds; any other length returns a fixed text without formatting.
	 */
	public static String fomatExpire(String sdate, String format) {
		if (sdate.length() == 10)
			sdate += "000";
		else if (sdate.length() != 13)
			return "永不过期";

		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(new Date(Long.parseLong(sdate)));
	}

	public static String getCurDateTime() {
		return fomatGmtDate(System.currentTimeMillis(), "yyyyMMdd");
	}

	/**
	 * Returns "" when the text is not a number or when formatting throws.
	 */
	public static String format(String js, String fmt, int shift) {
		String rs = "";
		try {
			long jjs = Long.parseLong(js);
			rs = format(jjs, fmt, shift);
		} catch (Exception ex) {
		} ;
		return rs;
	}

	/**
	 * The checks run in order: an empty pattern gives "", 0 gives "-", a negative value gives the
	 * Lang text, a value below 999999999 gives "----", and a value below 9999999999 is converted
	 * from seconds to milliseconds.
	 */
	public static String format(long js, String fmt, int shift) {
		char[] ch = fmt.toCharArray();
		int len = fmt.length();
		long now = System.currentTimeMillis();

		String s = "";
		if (len == 0)
			return "";
		int i;

		if (js == 0) {
			return "-";
		}

		if (js < 0) {
			return Lang.get("common.unit.date_unimlined");
		}

		if (js < 999999999) {
			return "----";
		}

		if (js < 9999999999l) {
			js *= 1000;
		}

		Date dt = new Date();
		// A shift of -1 takes the offset from the Date object; getTimezoneOffset is in minutes,
		// and times 60000 gives the milliseconds added to the time.
		if (shift == -1) //java
			shift = dt.getTimezoneOffset() * 60000;
		dt.setTime(js + shift);

		Calendar ca = Calendar.getInstance();
		ca.setTime(dt);

		for (i = 0; i < len; i++) {
			switch (ch[i]) {
			case 'D':
			case 'd':
				s += String.format("%02d", ca.get(Calendar.DAY_OF_MONTH));
				break;
			case 'Y':
				s += String.format("%04d", ca.get(Calendar.YEAR));
				break;
			case 'y':
				// Two digits of the year minus 2000.
				s += String.format("%02d", ca.get(Calendar.YEAR) - 2000);
				break;
			case 'M':
			case 'm':
				s += String.format("%02d", ca.get(Calendar.MONTH) + 1);
				break;
			case 'H':
			case 'h':
				s += String.format("%02d", ca.get(Calendar.HOUR_OF_DAY));
				break;
			case 'i':
				s += String.format("%02d", ca.get(Calendar.MINUTE));
				break;
			case 's':
				s += String.format("%02d", ca.get(Calendar.SECOND));
				break;
			case 'u':
				s += String.format("%03d", ca.get(Calendar.MILLISECOND));
				break;
			case 'q':
				// 'q' followed by a digit 1-9 appends that many digits of a running sequence
				if (i + 1 >= len || ch[i + 1] < '1' || ch[i + 1] > '9')
					break;

				// For example, "q3" with the counter at 42 formats "000000042", keeps substring(6)
				// = "042", and advances the counter to 43. The i++ below skips the digit.
				int bits = ch[i + 1] - '0';
				s += String.format("%09d", gsDateTimeSequence++).substring(9
						- bits);
				if (gsDateTimeSequence > 999999999)
					gsDateTimeSequence = 1;

				i++;
				break;
			default:
				// Any character other than a field letter is copied as it is, so "Y-m-d" keeps its
				// dashes between the fields.
				s += ch[i];
				break;
			}
		}

		return s;
	}

	public static String format(String fmt) {
		return format(System.currentTimeMillis(), fmt, 0);
	}
}
