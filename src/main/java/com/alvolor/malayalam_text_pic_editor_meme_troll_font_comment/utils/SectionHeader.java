/*
 * Holds a label and an item count for one section, built either from a date or from a given name,
 * where the date form makes its label from the day and month. getDate returns null for headers
 * built from a name.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils;

import java.text.SimpleDateFormat;
import java.util.Date;


public class SectionHeader {

protected Date date;

    protected String displayName;

    protected int numberOfItems;

/**
 * Gives a two-digit day and the full month name, in the default locale; the one formatter is
 * shared by every instance.
 */
static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM");

    public SectionHeader(Date date,  int numberOfItems){
        this.date = date;
        this.numberOfItems = numberOfItems;
        this.displayName = simpleDateFormat.format(date);
    }


    /**
     * The date field stays null here, so only getDateString gives a value for headers built this
     * way.
     */
    public SectionHeader(String displayName, int numberOfItems){
        this.displayName = displayName;
        this.numberOfItems = numberOfItems;


    }


    public Date getDate(){
        return this.date;
    }

    public String getDateString(){
        return this.displayName;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }
}
