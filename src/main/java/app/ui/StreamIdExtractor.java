package app.ui;

import java.util.function.ToLongFunction;

/**
 * Reads the start time from an EpgProgram; any other argument type throws ClassCastException.
 */
public final class StreamIdExtractor 
			implements ToLongFunction {
		
		@Override
		public long applyAsLong(Object program) {
			return ((EpgProgram) program).startMs;
		}
	}
