/*
 * Holds an event's start, end and all-day flag and turns them into display text and calendar
 * values. setLegacyDatesAndTimes builds the dates from separate date and time strings, applies
 * each time onto its date in the start string's offset, and decides allDay. DateRangeInfo
 * classifies the start-end pair, and both getCalendarEndDate and getDateDescription consult it.
 * The description and range info are computed on first call and cached, so they do not follow
 * later changes to the dates or allDay.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.text.format.DateUtils;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class EventItem {
    public static final String TAG = "EventItem";

    @Expose
    public Date startDate, endDate;
    @Expose
    public boolean allDay;

    private String dateDescription;

    private DateRangeInfo dateRangeInfo;

    /**
     * Any argument may be empty or unparsable; a missing part just stays null. With no dates and
     * no times at all, allDay still becomes true.
     */
    public void setLegacyDatesAndTimes(String startDateString, String startTimeString, String endDateString, String endTimeString) {
        startDate = StringUtils.parseDate(TAG, startDateString);
        endDate = StringUtils.parseDate(TAG, endDateString);

        // Parses 12-hour times with an AM/PM marker, such as 07:30 PM. The parsed Date carries
        // only a time of day, so applyTimeOverride moves it onto a real day.
        DateFormat dateTimeFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
        TimeZone timeZone = TimeZone.getDefault();
        // The offset is taken as milliseconds, matching the 3600000 removed next. When the start
        // falls in daylight time, the raw offset drops an hour so raw plus daylight saving equals
        // the given offset: -18000000 becomes -21600000, and daylight time adds the hour back.
        int tzOffset = StringUtils.parseOffset(startDateString);
        timeZone.setRawOffset(tzOffset); //use the offset given by the start date string
        if ((startDate != null) && timeZone.inDaylightTime(startDate)) {
            timeZone.setRawOffset(tzOffset - 3600000);
        }

        dateTimeFormat.setTimeZone(timeZone);
        Date startTimeOverride = null;
        Date endTimeOverride = null;
        // A time string that fails to parse leaves its override null, so the date keeps its own
        // time; the other time is still read.
        try {
            if (StringUtils.isNotEmpty(startTimeString)) {
                startTimeOverride = dateTimeFormat.parse(startTimeString);
            } else {
                startTimeOverride = null;
            }
        } catch (Exception ignored) {}
        try {
            if (StringUtils.isNotEmpty(endTimeString)) {
                endTimeOverride = dateTimeFormat.parse(endTimeString);
            }
        } catch (Exception ignored) {}

        if ((startDate != null) && (startTimeOverride != null)) { //apply time override to startDate
            startDate = applyTimeOverride(startDate, startTimeOverride, timeZone);
        }

        if ((endDate != null) && (endTimeOverride != null)) { //apply time override to endDate
            endDate = applyTimeOverride(endDate, endTimeOverride, timeZone);
        }

        // With no end date but both times given, the end is the start day at the end time; without
        // a start date there is no day to put the end time on.
        if (endDate == null && startDate != null && startTimeOverride != null && endTimeOverride != null) {
            endDate = applyTimeOverride(startDate, endTimeOverride, timeZone);
        }

        //if all potential time components are missing or at midnight, assume all day event
        if (
                (startTimeOverride == null || getMsFromMidnight(startTimeOverride, timeZone) == 0) &&
                        (endTimeOverride == null || getMsFromMidnight(endTimeOverride, timeZone) == 0) &&
                        (startDate == null || getMsFromMidnight(startDate, timeZone) == 0) &&
                        (endDate == null || getMsFromMidnight(endDate, timeZone) == 0)
                )
            allDay = true;

    }

    /**
     * Keeps the time of day from timeOverride and takes the year and day-of-year from dateBasis,
     * both read in the given zone. Example: a basis on day 45 and an override of 07:30 PM give
     * 07:30 PM on day 45 of the basis year.
     */
    private Date applyTimeOverride(Date dateBasis, Date timeOverride, TimeZone timeZone) {
        GregorianCalendar dateCalendar = new GregorianCalendar();
        dateCalendar.setTimeZone(timeZone);
        dateCalendar.setTime(dateBasis);

        GregorianCalendar timeCalendar = new GregorianCalendar();
        timeCalendar.setTimeZone(timeZone);
        timeCalendar.setTime(timeOverride);

        timeCalendar.set(Calendar.YEAR, dateCalendar.get(Calendar.YEAR));
        timeCalendar.set(Calendar.DAY_OF_YEAR, dateCalendar.get(Calendar.DAY_OF_YEAR));

        return timeCalendar.getTime();
    }

    /**
     * Milliseconds since midnight in the given zone, built as ((h*60+m)*60+s)*1000+ms, so
     * 01:02:03.004 gives 3723004. The largest value, 86399999, fits in an int.
     */
    private int getMsFromMidnight(Date date, TimeZone timeZone) {
        int ms = 0;

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeZone(timeZone);
        calendar.setTime(date);
        ms += calendar.get(Calendar.HOUR_OF_DAY); //counting from midnight
        ms *= 60;
        ms += calendar.get(Calendar.MINUTE);
        ms *= 60;
        ms += calendar.get(Calendar.SECOND);
        ms *= 1000;
        ms += calendar.get(Calendar.MILLISECOND);

        return ms;
    }

    /**
     * A valid range returns endDate. Otherwise, with a start, the end is one hour after it;
     * without a start, endDate is returned as is, possibly null.
     */
    public Date getCalendarEndDate() {
        Date endDate_;

        if (getDateRangeInfo().rangeIsValid)
            endDate_ = endDate;
        else {
            endDate_ = endDate;

            if (startDate != null) {
                Calendar calendar_ = Calendar.getInstance();
                calendar_.setTime(startDate);
                calendar_.add(Calendar.HOUR_OF_DAY, 1);
                endDate_ = calendar_.getTime();
            }
        }

        return endDate_;
    }
    
    /**
     * Returns null while startDate is null. Times are shown unless allDay, and a valid range
     * spanning more than one day drops the weekday. An invalid range, such as a missing end,
     * describes the start alone.
     */
    public String getDateDescription() {
        if ((dateDescription == null) && (startDate != null)) {
            int formatFlags = 0;
            formatFlags |= DateUtils.FORMAT_SHOW_WEEKDAY;
            formatFlags |= DateUtils.FORMAT_SHOW_DATE;

            if (!allDay)
                formatFlags |= DateUtils.FORMAT_SHOW_TIME;

            DateRangeInfo rangeInfo = getDateRangeInfo();

            if (rangeInfo.rangeIsValid && rangeInfo.rangeExceedsOneDay)
                formatFlags &= (~DateUtils.FORMAT_SHOW_WEEKDAY);

            if (rangeInfo.rangeIsValid) {
                long ms0 = startDate.getTime();
                long ms1 = endDate.getTime();

                //push an end at midnight one second forward so the range keeps its end day
                if ((rangeInfo.rangeExceedsOneDay || allDay) && getMsFromMidnight(endDate, TimeZone.getDefault()) == 0)
                    ms1 += 1000L;

                dateDescription = DateUtils.formatDateRange(TheChurchApp.getAppContext(), ms0, ms1, formatFlags);
            }
            else
                dateDescription = DateUtils.formatDateTime(TheChurchApp.getAppContext(), startDate.getTime(), formatFlags);

        }

        return dateDescription;
    }

    public DateRangeInfo getDateRangeInfo() {
        if (dateRangeInfo == null) {
            dateRangeInfo = new DateRangeInfo(startDate,
                    endDate);
        }

        return dateRangeInfo;
    }
    
    public class DateRangeInfo {
        /**
         * All four flags stay false when either date is null.
         */
        public boolean rangeExists, rangeExceedsOneDay, rangeExceedsOneMonth, rangeIsValid;
        
        public DateRangeInfo(Date dateA, Date dateB) {
            rangeExists = (dateA != null) && (dateB != null);
            
            if (rangeExists) {
                // Compares only day-of-month values in the default calendar: the 3rd to the 5th
                // gives 5 - 3 = 2, which meets the delta of 1.
                rangeExceedsOneDay = rangeCrossesCalendarDelta(dateA, dateB, Calendar.DAY_OF_MONTH, 1);
                // Adds one month to dateA and checks whether dateB is at or past it, so the 10th
                // at 09:00 to the next month's 10th at 09:00 counts.
                rangeExceedsOneMonth = rangeAtLeastCalendarDelta(dateA, dateB, Calendar.MONTH, 1);
                
                // Valid means the end is strictly after the start and the range is under a month;
                // an equal start and end is invalid.
                rangeIsValid = ((dateB != null) && (dateB.getTime() - dateA.getTime() > 0))
                        && !rangeExceedsOneMonth;
            }
        }
        
        private boolean rangeCrossesCalendarDelta(Date dateA, Date dateB, int field,
                int delta) {
            boolean result = false;

            if ((dateA != null) && (dateB != null)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateA);
                final int fieldValA = calendar.get(field);
                calendar.setTime(dateB);
                final int fieldValB = calendar.get(field);
                result = (fieldValB - fieldValA >= delta);
            }
            
            return result;
        }
        
        private boolean rangeAtLeastCalendarDelta(Date dateA, Date dateB, int field,
                int delta) {

            boolean result = false;
            
            if ((dateA != null) && (dateB != null)) {
                Calendar dateACalendar = Calendar.getInstance();
                dateACalendar.setTime(dateA);
                dateACalendar.add(field, delta);
                long deltaTime = dateB.getTime() - dateACalendar.getTimeInMillis();
                result = (deltaTime >= 0);
            }

            return result;

        }
    }
}
