/*
 * One configurable booking field with its type, title, order, required flag, allowed list,
 * pattern, default and entered value, plus suggestions.
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

import java.util.Arrays;

public class BookingBreakBean {
    public String type;
    public String filter;
    public long id;
    public String title;
    public int order;
    /**
     * An int rather than a boolean; this class gives no meaning to particular values.
     */
    public int mandatory;
    public String defaultValue;
    public String[] list;
    public String regex;
    public String note;
    public String value;
    public String[] suggestions;

    @Override
    public String toString() {
        // Arrays print element by element via Arrays.toString, which prints "null" for a null
        // array; suggestions is wrapped in single quotes, unlike list.
        return "BookingBreakBean{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", order=" + order +
                ", mandatory=" + mandatory +
                ", list=" + Arrays.toString(list) +
                ", regex='" + regex + '\'' +
                ", note='" + note + '\'' +
                ", value='" + value + '\'' +
                ", type='" + type + '\'' +
                ", filter='" + filter + '\'' +
                ", defaultValue='" + defaultValue + '\'' +
                ", suggestions='" + Arrays.toString(suggestions) + '\'' +
                '}';
    }
}
