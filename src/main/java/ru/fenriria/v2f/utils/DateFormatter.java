/*
 * Turns dates into strings. Fixed patterns produce photo file names and full dates. Localized
 * list-item labels read as today or yesterday at a time, or as a day and month name at a time. A
 * lazily created single instance loads the localized words from resources when it is constructed.
 * Both list-item methods share one relative-date routine.
 */
package ru.fenriria.v2f.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.fenriria.v2f.R;

public class DateFormatter {
	
	private static DateFormatter instance = null;
	
	/**
	 * The first caller's context supplies the resources; later calls return that same instance
	 * whatever context they pass.
	 */
	public static DateFormatter getInstance(Context context){
		if (instance == null){
			instance = new DateFormatter(context);
		}
		return instance;
	}
	
	private static SimpleDateFormat PHOTO_NAME_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	private static SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
	private final String MONTHS[];
	private String TEXT_TODAY;
	private String TEXT_YESTERDAY;
	private String TEXT_AT;
	private SimpleDateFormat TODAY;
	private SimpleDateFormat YESTERDAY;
	
	public DateFormatter(Context context) {
		this.TEXT_AT = context.getResources().getString(R.string.patient_item_at_time);
		this.TEXT_TODAY = context.getResources().getString(R.string.patient_item_today);
		this.TEXT_YESTERDAY = context.getResources().getString(R.string.patient_item_yesterday);
		this.MONTHS = context.getResources().getStringArray(R.array.month_display);
		// The localized words are wrapped in single quotes so SimpleDateFormat prints them
		// literally instead of reading their letters as pattern fields; only HH:mm is a live
		// field.
		this.TODAY = new SimpleDateFormat(String.format("'%1$s %2$s 'HH:mm", TEXT_TODAY, TEXT_AT));
		this.YESTERDAY = new SimpleDateFormat(String.format("'%1$s %2$s 'HH:mm", TEXT_YESTERDAY, TEXT_AT));
	}
	
	private String toHumanReadable(Date date){
		 GregorianCalendar calendar = new GregorianCalendar();
    	 calendar.setTime(date);
		 Calendar today = new GregorianCalendar();
    	 
    	 String dateString = null;
		
		// Day-of-year is compared together with the year, so the same calendar day in another year
		// is not treated as today.
		if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
			dateString = TODAY.format(date);
		}else{
			// moves "today" back by one day to check for yesterday
			today.add(Calendar.DAY_OF_YEAR, -1);
			
			// Moving the calendar back crosses year boundaries: on January 1 the comparison date
			// becomes December 31 of the previous year, and both year and day are checked against
			// it.
			if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)){
				dateString = YESTERDAY.format(date);
			}else{
				// The month name from the MONTHS array is quoted into the pattern, like the words
				// above. MONTHS must hold at least 12 entries because the index comes from
				// Calendar.MONTH (0-11).
				SimpleDateFormat other = new SimpleDateFormat(String.format("dd' %1$s %2$s 'HH:mm", MONTHS[calendar.get(Calendar.MONTH)], TEXT_AT));
				dateString = other.format(date);
			}
		}
		return dateString;
	}
	
	public static String toPhotoNameDate(Date date){
		return PHOTO_NAME_DATE_FORMAT.format(date);
	}
	
	public String toFullDate(Date date){
		return FULL_DATE_FORMAT.format(date);
	}
	
	/**
	 * Both list-item methods produce identical output through toHumanReadable; they differ only in
	 * name.
	 */
	public String toPatientListItemDate(Date startPhotoDate){
		return toHumanReadable(startPhotoDate);
	}
	
	public String toPatientPhotoListItemDate(Date photoDate){
		return toHumanReadable(photoDate);
	}
	
}
