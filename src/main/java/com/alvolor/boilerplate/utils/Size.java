/*
 * Immutable integer width and height pair with a JSON round-trip under "width" and "height" keys,
 * factories from bitmaps and views, and scaling helpers that each return a new Size.
 */
package com.alvolor.boilerplate.utils;

import android.graphics.Bitmap;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class Size {

    public final int width, height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Doubles are truncated toward zero, e.g. 10.9 becomes 10.
     */
    public Size(double width, double height) {
        this.width = (int) width;
        this.height = (int) height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String toWidthXHeightString() {
        return width + " x " + height;
    }

    public String toString() {
        return "W: " + width + ", H: " + height;
    }

    /**
     * Equal when both dimensions match.
     */
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        Size objSize = (Size) obj;
        return objSize.getWidth() == this.width && objSize.getHeight() == this.height;
    }

    public static Size from(String jsonStr) throws JSONException {
        return from(new JSONObject(jsonStr));
    }

    public static Size from(JSONObject jsonObject) throws JSONException {
        return new Size(jsonObject.getInt("width"), jsonObject.getInt("height"));
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject mainObj = new JSONObject();
        mainObj.put("width", width);
        mainObj.put("height", height);
        return mainObj;
    }

    /**
     * Null input yields null rather than a zero size.
     */
    public static Size from(Bitmap bitmap){
        if (bitmap  == null)
            return null;
        return new Size(bitmap.getWidth(), bitmap.getHeight());
    }

    public static Size from(View view){
        if (view  == null)
            return null;
        return new Size(view.getWidth(), view.getHeight());
    }

    /**
     * Integer division rounds down, e.g. 101 x 51 halves to 50 x 25.
     */
    public static Size asHalf(Size size){
        return new Size(size.getWidth() / 2, size.getHeight() / 2);
    }

    public static Size asDouble(Size size){
        return new Size(size.getWidth() * 2, size.getHeight() * 2);
    }

    /**
     * Goes through the double constructor, so fractional products are truncated, e.g. 100 times
     * 0.333f gives 33.
     */
    public static Size multiplyBy(Size size, float by){
        return new Size(size.getWidth() * by, size.getHeight() * by);
    }

    /**
     * Exact equality only; 100 x 101 is not square.
     */
    public boolean isSquareImage(){
        return width == height;
    }
}
