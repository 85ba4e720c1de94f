/*
 * Wraps one mutable java.util.Date as a ZPE script object and exposes reading, formatting, setting
 * and comparing as native methods. The constructor starts the value at the current moment and
 * registers each method object under a script name. Every method is an inner class that reads or
 * replaces the enclosing instance's date field, so a change made by one call is seen by later
 * calls on the same object. Formatting uses SimpleDateFormat with the default locale and time
 * zone, and differences and comparisons work on epoch milliseconds. Every method requires
 * permission level 0.
 */
package solnotra.zpe.objects;

import solnotra.HelperFunctions;
import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateObject extends ZPEStructure {

    private static final long serialVersionUID = 5509274683876442075L;

    /**
     * The wrapped instant is package-visible so that compare_date and date_diff can read it from
     * another DateObject; set_date, set_to_now and setDate replace it rather than modify it.
     */
    Date date;

    /**
     * The super call names the type DateObject; each instance gets its own method objects, bound
     * to its own date field.
     */
    public DateObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper p) throws ZPERuntimeException {
        super(z, p, "DateObject");

        date = new Date();

        addNativeMethod("set_date", new set_date_Command());
        addNativeMethod("set_to_now", new set_to_now_Command());
        addNativeMethod("convert_to_string", new convert_to_string_Command());
        addNativeMethod("date_diff", new date_diff_Command());
        addNativeMethod("hour", new hour_Command());
        addNativeMethod("minute", new minute_Command());
        addNativeMethod("second", new second_Command());
        addNativeMethod("day", new day_Command());
        addNativeMethod("month", new month_Command());
        addNativeMethod("year", new year_Command());
        addNativeMethod("time", new time_Command());
        addNativeMethod("_beautify", new _beautify_Command());
        addNativeMethod("compare_date", new compare_date_Command());
    }

    /**
     * Replaces the value from Java code; the given Date is stored as is, so later changes to that
     * Date object show through here.
     */
    public void setDate(Date d) {
        date = d;
    }

    public String toString() {
        return date.toString();
    }

    /**
     * Builds a new formatter on every call for the given pattern; for example, pattern MM on a
     * March value gives 03.
     */
    private ZPEString formatDate(String format) {
        DateFormat dateFormat = new SimpleDateFormat(format);
        return new ZPEString(dateFormat.format(date));
    }

    class _beautify_Command implements ZPEObjectNativeMethod {

        public String[] getParameterNames() {
            return new String[]{};
        }

        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // Same text as toString: the default Date rendering in the local time zone.
            return new ZPEString(date.toString());
        }

        public int getRequiredPermissionLevel() {
            return 0;
        }

        public String getName() {
            return "beautify";
        }
    }

    class year_Command implements ZPEObjectNativeMethod {

        public String[] getParameterNames() {
            return new String[]{};
        }

        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            return formatDate("yyyy");
        }

        public int getRequiredPermissionLevel() {
            return 0;
        }

        public String getName() {
            return "year";
        }
    }

    class month_Command implements ZPEObjectNativeMethod {

        public String[] getParameterNames() {
            return new String[]{};
        }

        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            return formatDate("MM");
        }

        public int getRequiredPermissionLevel() {
            return 0;
        }

        public String getName() {
            return "month";
        }
    }

    class day_Command implements ZPEObjectNativeMethod {

        public String[] getParameterNames() {
            return new String[]{};
        }

        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // Two-digit day of the month, so the 7th gives 07.
            return formatDate("dd");
        }

        public int getRequiredPermissionLevel() {
            return 0;
        }

        public String getName() {
            return "day";
        }
    }

    class hour_Command implements ZPEObjectNativeMethod {

        public String[] getParameterNames() {
            return new String[]{};
        }

        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // Pattern h is the 12-hour clock without padding, so 15:05 gives 3, and no AM/PM
            // marker is added.
            return formatDate("h");
        }

        public int getRequiredPermissionLevel() {
            return 0;
        }

        public String getName() {
            return "hour";
        }
    }

    class minute_Command implements ZPEObjectNativeMethod {

        public String[] getParameterNames() {
            return new String[]{};
        }

        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // Two-digit minutes, so 15:05 gives 05; like the other getters, the result is a
            // string, not a number.
            return formatDate("mm");
        }

        public int getRequiredPermissionLevel() {
            return 0;
        }

        public String getName() {
            return "minute";
        }
    }

    class second_Command implements ZPEObjectNativeMethod {

        public String[] getParameterNames() {
            return new String[]{};
        }

        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // Pattern ss gives two-digit seconds; milliseconds have no getter of their own, but
            // convert_to_string with MILLISECONDS returns them.
            return formatDate("ss");
        }

        public int getRequiredPermissionLevel() {
            return 0;
        }

        public String getName() {
            return "second";
        }
    }

    class convert_to_string_Command implements ZPEObjectNativeMethod {
        /*
            G Era
            y
            Year
            yy
            Year
            yyyy
            Year
            M
            Month
            MM
            Month
            MMM
            Month
            MMMM
            Month
            d
            Day in Month
            dd
            Day in Month
            h
            Hour (from 1 to 12), AM/PM (1~12 hour)
            H
            Hour (0 to 23), 0-23 (0-23 hour)
            m
            Minute
            mm
            Minute
            s
            Second
            ss
            Second
            S
            Millisecond
            SSS
            Millisecond
            E
            Day in Week
            D
            Day in Year
            F
            Day of Week in Month
            W
            Week in Month
            w
            Week in Year
            Z
            Time Zone
            a
            AM/PM Marker
            k
            Hour in Day (1~24)
            K
            Hour in AM/PM (0~11 hour)
            z
            Time Zone
            X
            Time Zone (-08, -0800 or +01:00) ISO 8601 Time Zone



        */
        public String[] getParameterNames() {
            return new String[]{"format"};
        }

        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException {
            String format = parameters.get("format").toString();

            // Readable tokens are swapped for SimpleDateFormat letters by plain text replacement,
            // one after another; for example, FULL_YEAR-SHORT_MONTH-SHORT_DAY becomes yyyy-MM-dd.
            // FULL_MONTH and FULL_DAY give abbreviated names through MMM and EEE, SHORT_HOUR gives
            // the 0-23 clock and FULL_HOUR the 1-12 clock.
            format = format.replace("FULL_YEAR", "yyyy");
            format = format.replace("SHORT_YEAR", "yy");
            format = format.replace("FULL_MONTH", "MMM");
            format = format.replace("SHORT_MONTH", "MM");
            format = format.replace("FULL_DAY", "EEE");
            format = format.replace("SHORT_DAY", "dd");
            format = format.replace("SHORT_HOUR", "H");
            format = format.replace("FULL_HOUR", "h");
            format = format.replace("MINUTES", "mm");

            // MILLISECONDS must be replaced before SECONDS because it contains SECONDS; in the
            // other order it would become MILLIss.
            format = format.replace("MILLISECONDS", "SSS");
            format = format.replace("SECONDS", "ss");
            format = format.replace("AM_OR_PM", "a");
            format = format.replace("DAY_IN_YEAR", "D");
            format = format.replace("WEEK_IN_YEAR", "w");
            format = format.replace("WEEK_IN_MONTH", "W");

            // Any remaining text goes to SimpleDateFormat unchanged, so letters it does not know
            // make the pattern invalid; this is reported through printError, and an empty string
            // is returned instead of an exception.
            try {
                DateFormat dateFormat = new SimpleDateFormat(format);
                return new ZPEString(dateFormat.format(date));
            } catch (Exception e) {
                ZPE.printError("convert_to_string: Invalid date format");
                return new ZPEString("");
            }

        }

        public int getRequiredPermissionLevel() {
            return 0;
        }

        public String getName() {
            return "convert_to_string";
        }
    }

    class set_date_Command implements ZPEObjectNativeMethod {
        public String[] getParameterNames() {
            return new String[]{"date", "format"};
        }

        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException {

            // Without a format argument, the text must match yyyy-MM-dd.
            String format = "yyyy-MM-dd";
            if (parameters.containsKey("format")) {
                format = parameters.get("format").toString();
            }

            // The field is assigned only after parsing returns, so a failed call keeps the
            // previous value; every failure becomes one ZPERuntimeException, and success returns
            // true.
            try{
                date = HelperFunctions.stringToDate(parameters.get("date").toString(), format);
                return new ZPEBoolean(true);
            }catch(Exception e){
                throw new ZPERuntimeException("Date creation failed. Possible format issue");
            }

        }

        public int getRequiredPermissionLevel() {
            return 0;
        }

        public String getName() {
            return "set_date";
        }
    }

    class set_to_now_Command implements ZPEObjectNativeMethod {
        public String[] getParameterNames() {
            return new String[0];
        }

        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // Takes the current time and returns its default text form, the same text that
            // _beautify gives.
            date = new Date();
            return new ZPEString(date.toString());
        }

        public int getRequiredPermissionLevel() {
            return 0;
        }

        public String getName() {
            return "set_to_now";
        }
    }

    class compare_date_Command implements ZPEObjectNativeMethod {
        public String[] getParameterNames() {
            return new String[]{"date"};
        }

        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) throws IncorrectDataTypeException {
            // Only another DateObject is accepted; anything else raises IncorrectDataTypeException
            // for argument 1.
            if(parameters.get("date") instanceof DateObject){

                Date date1 = date;
                Date date2 = ((DateObject)parameters.get("date")).date;

                // The result is 1 when this date is later, -1 when it is earlier and 0 when they
                // are equal, all at millisecond precision.
                if(date1.after(date2)){
                    return new ZPENumber(1);
                }else if(date1.before(date2)){
                    return new ZPENumber(-1);
                }else if(date1.equals(date2)){
                    return new ZPENumber(0);
                }
                return new ZPEBoolean(false);
            }else{
                throw new IncorrectDataTypeException("DateObject", "compare_date", "1");
            }
        }

        public int getRequiredPermissionLevel() {
            return 0;
        }

        public String getName() {
            return "compare_date";
        }
    }

    class date_diff_Command implements ZPEObjectNativeMethod {
        public String[] getParameterNames() {
            return new String[]{"date", "format"};
        }

        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) throws IncorrectDataTypeException {
            if(parameters.get("date") instanceof DateObject){

                String type = "days";

                DateObject d2 = (DateObject)parameters.get("date");

                // The unit is read only when more than one argument arrived; without it, or with
                // an unrecognised unit, the default branch counts days.
                if(parameters.size()>1){
                    type = parameters.get("format").toString();
                }

                // Each case subtracts the argument from this date, so the result is positive when
                // this date is later, and divides the millisecond gap with truncation toward zero.
                // A 90-minute gap of 5,400,000 ms gives 90 minutes, 1 hour and 0 days, and a
                // 20-day gap gives 2 weeks.
                switch (type) {
                    case "seconds":
                        // The cast to int keeps only the low 32 bits, so second counts are exact
                        // only for gaps under about 68 years.
                        return new ZPENumber((int) ((date.getTime() - d2.date.getTime()) / 1000));
                    case "minutes":
                        return new ZPENumber((int) ((date.getTime() - d2.date.getTime()) / 60000));
                    case "hours":
                        return new ZPENumber((int) ((date.getTime() - d2.date.getTime()) / 3600000));
                    case "weeks":
                        return new ZPENumber((int) ((date.getTime() - d2.date.getTime()) / 86400000 / 7));
                   default:
                       return new ZPENumber((int) ((date.getTime() - d2.date.getTime()) / 86400000));
                }
            }
            throw new IncorrectDataTypeException("DateObject", "date_diff", "1");
        }

        public int getRequiredPermissionLevel() {
            return 0;
        }

        public String getName() {
            return "date_diff";
        }
    }

    class time_Command implements ZPEObjectNativeMethod {
        public String[] getParameterNames() {
            return new String[]{};
        }

        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // Milliseconds since the Unix epoch for the held value.
            return new ZPENumber(date.getTime());
        }

        public int getRequiredPermissionLevel() {
            return 0;
        }

        public String getName() {
            return "time";
        }
    }

    /**
     * Builds a new DateObject on the same runtime and parent, which starts at the current moment
     * with all methods registered, and then passes it to copyData; if construction fails, the
     * message is logged and null is returned.
     */
    public ZPEType copyOfMe() {
        try {
            DateObject o = new DateObject(ownerRuntime, getParent());

            copyData(o);

            return o;
        } catch (Exception e) {
            ZPE.log(e.getMessage());
        }
        return null;

    }

}
