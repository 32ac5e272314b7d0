/*
 * Holds a named event with a fixed number of typed parameter slots, for passing to the native
 * side. Each slot holds a Parameter subclass that wraps one value and reports its kind as an int
 * TYPE code. Each typed getter checks that code before casting; on a mismatch or an empty slot it
 * logs an error and returns false, 0 or null. The parameter classes are inner classes, so they are
 * created from an event instance, for example event.new IntegerParameter(5).
 */
package com.galnetra.gb_en;

public class MTFPEvent {
	/**
	 * Codes 0 to 5 equal the ordinals of ParameterType, and -1 marks an empty slot.
	 */
	public static int TYPE_UNKNOWN = -1;
	public static int TYPE_BOOLEAN = 0;
	public static int TYPE_INTEGER = 1;
	public static int TYPE_FLOAT = 2;
	public static int TYPE_STRING = 3;
	public static int TYPE_OBJECT = 4;
	public static int TYPE_LONG = 5;

	private String eventName;

	private Parameter[] parameters;

	private int parameterCount;

	public enum ParameterType {
		BOOLEAN, INTEGER, FLOAT, STRING, OBJECT, LONG
	}

	public class Parameter {
		private ParameterType type;

		public Parameter(ParameterType type) {
			this.type = type;
		}

		/**
		 * Maps the enum value to its public int code; for example, LONG gives 5.
		 */
		public int getType() {
			switch (type) {
			case BOOLEAN:
				return MTFPEvent.TYPE_BOOLEAN;
			case INTEGER:
				return MTFPEvent.TYPE_INTEGER;
			case FLOAT:
				return MTFPEvent.TYPE_FLOAT;
			case STRING:
				return MTFPEvent.TYPE_STRING;
			case OBJECT:
				return MTFPEvent.TYPE_OBJECT;
			case LONG:
				return MTFPEvent.TYPE_LONG;
			default:
				return MTFPEvent.TYPE_UNKNOWN;
			}
		}
	}

	public class BooleanParameter extends Parameter {
		private boolean value;

		public BooleanParameter(boolean value) {
			super(ParameterType.BOOLEAN);
			this.value = value;
		}

		public boolean getValue() {
			return value;
		}
	}

	public class IntegerParameter extends Parameter {
		private int value;

		public IntegerParameter(int value) {
			super(ParameterType.INTEGER);
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public class FloatParameter extends Parameter {
		private float value;

		public FloatParameter(float value) {
			super(ParameterType.FLOAT);
			this.value = value;
		}

		public float getValue() {
			return value;
		}
	}

	public class StringParameter extends Parameter {
		private String value;

		public StringParameter(String value) {
			super(ParameterType.STRING);
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public class ObjectParameter extends Parameter {
		private Object value;

		public ObjectParameter(Object value) {
			super(ParameterType.OBJECT);
			this.value = value;
		}

		public Object getValue() {
			return value;
		}
	}

	public class LongParameter extends Parameter {
		private long value;

		public LongParameter(long value) {
			super(ParameterType.LONG);
			this.value = value;
		}

		public long getValue() {
			return value;
		}
	}

	/**
	 * numParameter fixes the array size and the count that getParameterNum reports. All slots
	 * start null, and a negative count throws NegativeArraySizeException.
	 */
	public MTFPEvent(String name, int numParameter) {
		eventName = name;
		parameters = new Parameter[numParameter];
		parameterCount = numParameter;
	}

	/**
	 * Example: a slot holding an IntegerParameter reads as type 1, so this method logs and returns
	 * false instead of failing the cast.
	 */
	public boolean getBooleanParameter(int index) {
		if (getParameterType(index) == TYPE_BOOLEAN) {
			return ((BooleanParameter) parameters[index]).getValue();
		} else {
			DebugLog.logError("MTFPEvent", "Invalid parameter type.");
			return false;
		}
	}

	public String getEventName() {
		return eventName;
	}

	public float getFloatParameter(int index) {
		if (getParameterType(index) == TYPE_FLOAT) {
			return ((FloatParameter) parameters[index]).getValue();
		} else {
			DebugLog.logError("MTFPEvent", "Invalid parameter type.");
			return 0;
		}
	}

	public int getIntegerParameter(int index) {
		if (getParameterType(index) == TYPE_INTEGER) {
			return ((IntegerParameter) parameters[index]).getValue();
		} else {
			DebugLog.logError("MTFPEvent", "Invalid parameter type.");
			return 0;
		}
	}

	public long getLongParameter(int index) {
		if (getParameterType(index) == TYPE_LONG) {
			return ((LongParameter) parameters[index]).getValue();
		} else {
			DebugLog.logError("MTFPEvent", "Invalid parameter type.");
			return 0L;
		}
	}

	public Object getObjectParameter(int index) {
		if (getParameterType(index) == TYPE_OBJECT) {
			return ((ObjectParameter) parameters[index]).getValue();
		} else {
			DebugLog.logError("MTFPEvent", "Invalid parameter type.");
			return null;
		}
	}

	/**
	 * Counts every slot, including ones never set.
	 */
	public int getParameterNum() {
		return parameterCount;
	}

	/**
	 * An index outside 0 to count-1 throws ArrayIndexOutOfBoundsException. A null slot reads as
	 * TYPE_UNKNOWN, which every typed getter rejects.
	 */
	public int getParameterType(int index) {
		if (parameters[index] == null) {
			return TYPE_UNKNOWN;
		}
		return parameters[index].getType();
	}

	public String getStringParameter(int index) {
		if (getParameterType(index) == TYPE_STRING) {
			return ((StringParameter) parameters[index]).getValue();
		} else {
			DebugLog.logError("MTFPEvent", "Invalid parameter type.");
			return null;
		}
	}

	/**
	 * Replaces any earlier value in the slot; passing null empties it, as the console and back-key
	 * events do.
	 */
	public void setParameter(int index, Parameter param) {
		parameters[index] = param;
	}
}
