/*
 * Wraps a single-argument operation and supplies immutable holders, so that logic needing two,
 * three or four inputs can still fit the one-parameter run method; the holders keep only the
 * references they are given and expose them through getters.
 */
package com.tellevan.strategylibrary.ai.plugins.pluginCore;

public interface Function<ParameterClass, ReturnClass>
{
	/**
	 * Takes exactly one argument, so callers with more inputs bundle them in a holder;
	 * Utils.filter passes an index together with an element this way.
	 */
	ReturnClass run(ParameterClass parameter);

	/**
	 * A class nested in an interface is implicitly public and static, so it is built with new
	 * Function.DoubleParameter<>(a, b) without any Function instance.
	 */
	class DoubleParameter<Parameter1Class, Parameter2Class>
	{
		private final Parameter1Class parameter1;
		private final Parameter2Class parameter2;

		public DoubleParameter (Parameter1Class parameter1, Parameter2Class parameter2)
		{
			this.parameter1 = parameter1;
			this.parameter2 = parameter2;
		}

		public Parameter1Class getParameter1 ()
		{
			return parameter1;
		}

		public Parameter2Class getParameter2 ()
		{
			return parameter2;
		}
	}

	/**
	 * Same pattern as DoubleParameter, for three values; the fields are final, so a holder never
	 * changes after construction.
	 */
	class TripleParameter<Parameter1Class, Parameter2Class, Parameter3Class>
	{
		private final Parameter1Class parameter1;
		private final Parameter2Class parameter2;
		private final Parameter3Class parameter3;

		public TripleParameter (Parameter1Class parameter1, Parameter2Class parameter2, Parameter3Class parameter3)
		{
			this.parameter1 = parameter1;
			this.parameter2 = parameter2;
			this.parameter3 = parameter3;
		}

		public Parameter1Class getParameter1 ()
		{
			return parameter1;
		}

		public Parameter2Class getParameter2 ()
		{
			return parameter2;
		}

		public Parameter3Class getParameter3 ()
		{
			return parameter3;
		}
	}

	/**
	 * Four-value variant of the same holder.
	 */
	class QuadrupleParameter<Parameter1Class, Parameter2Class, Parameter3Class, Parameter4Class>
	{
		private final Parameter1Class parameter1;
		private final Parameter2Class parameter2;
		private final Parameter3Class parameter3;
		private final Parameter4Class parameter4;

		public QuadrupleParameter (Parameter1Class parameter1, Parameter2Class parameter2, Parameter3Class parameter3, Parameter4Class parameter4)
		{
			this.parameter1 = parameter1;
			this.parameter2 = parameter2;
			this.parameter3 = parameter3;
			this.parameter4 = parameter4;
		}

		public Parameter1Class getParameter1 ()
		{
			return parameter1;
		}

		public Parameter2Class getParameter2 ()
		{
			return parameter2;
		}

		public Parameter3Class getParameter3 ()
		{
			return parameter3;
		}

		public Parameter4Class getParameter4 ()
		{
			return parameter4;
		}
	}
}
