package com.solrozo.app.mastech.main.data.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One table row. A subclass names its table with @Table and each stored field with @Column;
 * every table also gets the row id column _id.
 */
public abstract class Entry {

	public static interface Columns {
		public static final String _ID = "_id";
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface Table {
		String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Column {
		String value();

		boolean indexed() default false;
	}
}
