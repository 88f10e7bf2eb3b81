package br.com.callanix.trackpack.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date utilities.
 *
 */
public class DateUtils {

	private DateUtils() { }

    /**
     * Calculates the difference between two dates, the answer is
     * provided in terms of days.
     *
     * @param date1
     *            The first date.
     * @param date2
     *            The second date.
     *
     * @return The difference between the provided dates in days.
     */
	public static final long dateDiff(Date date1, Date date2) {
		return dateDiff(date1, date2, false);
	}

	/**
	 * Calculates the difference between two dates, the answer is
     * provided in terms of days.
     *
	 * @param date1
     *            The first date.
	 * @param date2
	 *            The second date.
	 * @param ignoreWeekend
	 *            Should non-working days (Saturdays and Sundays) be ignored.
	 *
	 * @return The difference between the provided dates in days.
	 */
	public static final long dateDiff(Date date1, Date date2,
			boolean ignoreWeekend) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		// Both dates are pinned to noon so that the time of day does not affect the day count.
		cal1.set(Calendar.HOUR_OF_DAY, 12);
		cal1.set(Calendar.MINUTE, 0);
		cal1.set(Calendar.SECOND, 0);
		cal1.set(Calendar.MILLISECOND, 0);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		cal2.set(Calendar.HOUR_OF_DAY, 12);
		cal2.set(Calendar.MINUTE, 0);
		cal2.set(Calendar.SECOND, 0);
		cal2.set(Calendar.MILLISECOND, 0);
		long diff = 0;
		if (ignoreWeekend) {
			// Counts weekdays inclusive of both ends: Monday to Friday gives 5, and the same
			// weekday gives 1. If date2 is before date1, the result is 0.
			while (cal1.compareTo(cal2) <= 0) {
				int dayOfWeek = cal1.get(Calendar.DAY_OF_WEEK);
				switch (dayOfWeek) {
				case Calendar.SUNDAY:
				case Calendar.SATURDAY:
					break;
				default:
					diff++;
					break;
				}
				cal1.add(Calendar.DATE, 1);
			}
		} else {
			// Exclusive count: Monday to Friday gives 4. It is negative when date2 precedes date1.
			// Rounding keeps a day that a daylight saving change makes an hour shorter or longer.
			diff = Math.round((cal2.getTimeInMillis() - cal1.getTimeInMillis())
					/ (24 * 60 * 60 * 1000.0));
		}

		return diff;
	}

}
