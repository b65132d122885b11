/*
 * Assembles a BACnet Date from loosely typed JSON, where year and day may be numbers, numeric
 * strings or "UNSPECIFIED", and turns each missing or unspecified part into 255.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;
import com.serotonin.bacnet4j.type.primitive.Date;

@JsonPOJOBuilder
public class DateBuilder {
	public final String UNSPECIFIED = "UNSPECIFIED";

	private Object year;
	private Month month;
	private Object day;
	private DayOfWeek dayOfWeek;

	public DateBuilder withYear(Object year) {
		this.year = year;
		return this;
	}

	public DateBuilder withMonth(Month month) {
		this.month = month;
		return this;
	}

	public DateBuilder withDay(Object day) {
		this.day = day;
		return this;
	}

	public DateBuilder withDayOfWeek(DayOfWeek dow) {
		this.dayOfWeek = dow;
		return this;
	}

	public Date build() {
		int y = 255;
		// Example: "UNSPECIFIED" leaves 255, "12" becomes 12 and an Integer 12 becomes 12; a
		// non-numeric string throws NumberFormatException.
		if (year instanceof String) {
			if (!year.equals(UNSPECIFIED)) {
				y = Integer.parseInt((String) year);
			}
		}else if (year != null) {
			// A number held in any other boxed type, such as Double, fails this cast with
			// ClassCastException.
			y = (int)year;
		}
		int d = 255;
		if (day instanceof String) {
			if (!day.equals(UNSPECIFIED)) {
				d = Integer.parseInt((String) day);
			}
		}else if (day != null) {
			d = (int)day;
		}
		return new Date(y, month, d, dayOfWeek);
	}

}
