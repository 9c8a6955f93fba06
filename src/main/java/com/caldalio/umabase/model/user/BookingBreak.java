/*
 * Describes one input field held by an Authorization: a title, a type code, and the data that type
 * uses (regex, value list, filter, default value, suggestions, notes and the entered value). The
 * isType methods each compare the type code with one constant, and isUnknownType flags 0 and codes
 * above COUNT_TYPES. clone gives a shallow copy, so scalar fields such as value can be changed on
 * the copy without touching the original.
 */
package com.caldalio.umabase.model.user;

import java.util.Arrays;

public class BookingBreak implements Cloneable{

    public static final int TYPE_REGEX = 1 ;
    public static final int TYPE_LIST= 2 ;
    public static final int TYPE_SEARCHURL= 3 ;
    public static final int TYPE_REGEX_AUTOCOMPLETE_BY_WS= 4 ;

    /**
     * Highest accepted type code; isUnknownType depends on it, so it must grow when a TYPE_
     * constant is added.
     */
    private static final int COUNT_TYPES= 4;

    private long id;
    private String title;
    private String regex;
    private String notes;
    private String[] valuesList;
    private int order;
    private boolean mandatory;

    private int type;
    private String value;
    private String filter;
    private String defaultValue;
    private String[] suggestions;


    public BookingBreak() {

    }

    public BookingBreak(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public void setValuesList(String[] valuesList) {
        this.valuesList = valuesList;
    }

    public String[] getValuesList() {
        return valuesList;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getRegex() {
        return regex;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Shallow copy through Object.clone, so valuesList and suggestions are the same arrays in both
     * objects and an element change affects both. Returns null only if CloneNotSupportedException
     * is raised, which implementing Cloneable rules out.
     */
    public Object clone(){
        Object o= null;
        try{
            o= super.clone();
        }catch(CloneNotSupportedException cnse){
        }
        return o;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Prints every field except suggestions.
     */
    public String toString(){
        return "BookingBreak ["
                + "id=" + id
                + ", title=" + title
                + ", regex=" + regex
                + ", notes=" + notes
                + ", valuesList=" + Arrays.toString(valuesList)
                + ", order=" + order
                + ", mandatory=" + mandatory
                + ", type=" + type
                + ", value=" + value
                + ", filter=" + filter
                + ", defaultValue=" + defaultValue
                + "]";
    }

    /**
     * Type 0, the default when setType is never called, and any code above 4 count as unknown. A
     * negative code returns false here and also fails every isType check.
     */
    public boolean isUnknownType() {
        return type==0|| type> COUNT_TYPES;
    }

    public boolean isTypeValueList() {
        return type== TYPE_LIST;
    }

    public boolean isTypeURLFilter() {
        return type== TYPE_SEARCHURL;
    }

    public boolean isTypeRegex() {
        return type== TYPE_REGEX;
    }

    public boolean isTypeTextAutocompleteByWS() {
        return type== TYPE_REGEX_AUTOCOMPLETE_BY_WS;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setSuggestions(String[] suggestions) {
        this.suggestions = suggestions;
    }

    public String[] getSuggestions() {
        return suggestions;
    }
}
