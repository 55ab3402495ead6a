/*
 * A Date that prints through the DateFormat given at construction while keeping the same
 * millisecond instant.
 */
package se.dradedex.util;

import java.text.DateFormat;
import java.util.Date;

public class FormattedDate extends Date {
	
	DateFormat df;
	
	public FormattedDate (Date d, DateFormat df) {
		super(d.getTime());
		this.df = df;
	}
	
	public FormattedDate (long millis, DateFormat df) {
		super(millis);
		this.df = df;
	}
	
	public String toString () {
		return df.format(this);
	}
}
