package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' hit builders (an analytics service, not rebuilt): each build()
 * gives the hit's fields as a map.
 */
public class HitBuilders {

	protected static class HitBuilder {
		/**
		 * Keys here are plain names such as type and category. Google Analytics builders use hit
		 * parameter keys such as &t and &ec instead.
		 */
		protected final Map<String, String> fields = new HashMap<String, String>();

		HitBuilder(String type) {
			fields.put("type", type);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder {
		public ScreenViewBuilder() {
			super("screenview");
		}
	}

	public static class EventBuilder extends HitBuilder {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder(String category, String action) {
			this();
			setCategory(category);
			setAction(action);
		}

		public EventBuilder setCategory(String category) {
			fields.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			fields.put("action", action);
			return this;
		}

		public EventBuilder setValue(long value) {
			fields.put("value", String.valueOf(value));
			return this;
		}
	}

	public static class ExceptionBuilder extends HitBuilder {
		public ExceptionBuilder() {
			super("exception");
		}

		public ExceptionBuilder setDescription(String description) {
			fields.put("description", description);
			return this;
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			fields.put("fatal", String.valueOf(fatal));
			return this;
		}
	}

	public static class TimingBuilder extends HitBuilder {
		public TimingBuilder() {
			super("timing");
		}

		public TimingBuilder(String category, String variable, long value) {
			this();
			setCategory(category);
			setVariable(variable);
			setValue(value);
		}

		public TimingBuilder setCategory(String category) {
			fields.put("category", category);
			return this;
		}

		public TimingBuilder setVariable(String variable) {
			fields.put("variable", variable);
			return this;
		}

		public TimingBuilder setValue(long value) {
			fields.put("value", String.valueOf(value));
			return this;
		}
	}
}
