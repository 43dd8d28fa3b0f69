/*
 * Formats measurement values as text with two decimal places and a unit label; squared and cubed
 * units are rendered as superscript through HTML.
 */
package ru.fenriria.v2f.utils;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import ru.fenriria.v2f.R;

public class NumberFormatter {
    
	/**
	 * Always two decimals and at least one integer digit, with no grouping: 3.14159 becomes 3.14
	 * and 0.5 becomes 0.50.
	 */
	private static final NumberFormat DOUBLE_VALUE_FORMAT = new DecimalFormat("###0.00");
    
    public static String formatDouble(double value){
    	return DOUBLE_VALUE_FORMAT.format(value);		
    }
    
    public static Spanned formatVolume(Context context, double value){
    	String valueExt = " "+context.getResources().getString(R.string.cm)+Strings.POW_3;
    	String valueString = NumberFormatter.formatDouble(value);
    	// The text passes through Html.fromHtml so the sup and small tags from Strings become
    	// formatting rather than literal text.
    	return Html.fromHtml(valueString+valueExt);
    }
    
    public static Spanned formatArea(Context context, double value){
    	String valueExt = " "+context.getResources().getString(R.string.cm)+Strings.POW_2;
    	String valueString = NumberFormatter.formatDouble(value);
    	return Html.fromHtml(valueString+valueExt);
    }
    
    public static Spanned formatDepth(Context context, double value){
    	String valueExt = " "+context.getResources().getString(R.string.mm);
    	String valueString = NumberFormatter.formatDouble(value);
    	return Html.fromHtml(valueString+valueExt);
    }
    
}
