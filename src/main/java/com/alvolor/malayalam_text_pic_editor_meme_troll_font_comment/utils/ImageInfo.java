/*
 * Describes one image by path and time added, kept in milliseconds, with a lazily created File, a
 * free-form tag and an optional section header.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils;

import java.io.File;

public class ImageInfo {
    public String filePath;
    private File file;
    public long dateAdded;
    Object tag;
    public SectionHeader sectionHeader;

    public ImageInfo(String filePath, String dateAddedInSeconds_String_) {
        this.filePath = filePath;
        // The string must be a decimal number of seconds, or parseLong throws
        // NumberFormatException. For example, "12" becomes 12000 ms.
        dateAdded = Long.parseLong(dateAddedInSeconds_String_);
        //converting to milliseconds
        dateAdded = dateAdded * 1000;
    }

    public ImageInfo(String filePath, long dateAddedInMilliSeconds_long) {
        this.filePath = filePath;
        dateAdded = dateAddedInMilliSeconds_long;
    }

    /**
     * The File is built from filePath once; changing filePath later does not update it.
     */
    public File getFile(){
        if(file==null){
            file = new File(filePath);
        }
        return file;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
