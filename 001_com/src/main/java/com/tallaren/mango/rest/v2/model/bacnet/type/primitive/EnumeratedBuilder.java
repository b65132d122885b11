/*
 * Rebuilds an Enumerated from its "javaType" class name and a "value" string. build() calls the
 * class's static forName(String); a class without that method instead gets value parsed as a long
 * and handed to its BigInteger constructor.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.primitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.serotonin.ShouldNeverHappenException;
import com.serotonin.bacnet4j.type.primitive.Enumerated;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;

@JsonPOJOBuilder
public class EnumeratedBuilder {
	final private String FOR_NAME = "forName";
	private String javaType;
	private String value;

	@JsonCreator
	public EnumeratedBuilder(@JsonProperty("javaType")String type,@JsonProperty("value") String value) {
		this.javaType = type;
		this.value = value;
	}


	public Enumerated build() throws Exception {
		try {
			// A missing or non-Enumerated class raises a plain Exception, which none of the catch
			// clauses below match, so it leaves build() as is.
			if(javaType == null){
				throw new Exception("No javaType supplied in model.");
			}
			Class<? extends Enumerated> c = enumeratedClass();
			Method m = c.getMethod(FOR_NAME, String.class);
			return (Enumerated)m.invoke(null, value);
		} catch (NoSuchMethodException e) {
			Class<? extends Enumerated> c = enumeratedClass();
			// Example: value "3" gives BigInteger 3; a non-numeric value throws
			// NumberFormatException and a missing BigInteger constructor throws
			// NoSuchMethodException, neither caught here.
			BigInteger parsedValue = BigInteger.valueOf(Long.valueOf(value));
			Constructor<?> con = c.getConstructor(BigInteger.class);
			return (Enumerated) con.newInstance(parsedValue);
		} catch (ClassNotFoundException|SecurityException|IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
			throw new ShouldNeverHappenException(e);
		}
	}

	private Class<? extends Enumerated> enumeratedClass() throws Exception {
		// initialize=false loads the class without running its static initializers.
		Class<?> c = Class.forName(javaType, false, EnumeratedBuilder.class.getClassLoader());
		if (!Enumerated.class.isAssignableFrom(c)) {
			throw new Exception("javaType " + javaType + " is not an Enumerated type.");
		}
		return c.asSubclass(Enumerated.class);
	}

}
