/*
 * Reduces a segment of a float array, in place, to its local maxima: positions not kept are
 * overwritten with replacedVal, which is 0. process walks the segment once; shift classifies a
 * position from the previous, current and next values, with sufficentDelta as the equality
 * tolerance, and iterate acts on that class, clearing rises, falls and minima and tracking flat
 * runs. findMaximums then thins the result window by window. The run-tracking fields are not reset
 * by process and carry over between calls.
 */
package ru.fenriria.v2f.recognizer;

public final class MaximumExtraction {

	public static final int RESULT_OK = 0;
	public static final int RESULT_INVALID_ARGUMENTS = -1;
	public static final int RESULT_BAD_ARRAY_STATE = -2;
	public static final int RESULT_UNABLE_TO_DESCEND = 1;
	public static final int RESULT_UNABLE_TO_INCREASE = 2;

	public enum State {
		MAXIMUM,
		MINIMUM,
		INCREASE,
		DECREASE,
		CONSTANT,
		GO_TO_DESCENDING,
		GO_TO_INCREASING,
		COMPLETITION_DECREASE,
		COMPLETITION_INCREASE;

	}

	public enum Buffer {
		NONE,
		START_W0,
		STOP_W0,
		START_W1,
		STOP_W1;

	}

	public enum StopBuffer {
		NONE,
		START_W0_STOP_W0,
		START_W1_STOP_W0,
		START_W1_STOP_W1,
		START_W0_STOP_W1;

	}


	private State currentState;

	private Buffer currentBufferState = Buffer.NONE;

	private StopBuffer stopBufferState = StopBuffer.NONE;

	private int decimationWindow;

	private float replacedVal;

	private float sufficentDelta;

	private int arrayLength;

	private float[] array;

	private int startPos;

	private int stopPos;

	private int currentPos;

	private int startIndex;

	private int stopIndex;

	private float before;

	private float current;

	private float after;

	private float previousVal;

	private boolean inProcess;

	void SetFirstParams(float aFullDegree, int aDecimationWindow) {
		sufficentDelta = aFullDegree;
		decimationWindow = aDecimationWindow;
		inProcess = true;
		startPos = 0;
		stopPos = 0;
		arrayLength = 0;
		replacedVal = 0.0f;
	}


	public MaximumExtraction(int aDecimationWindow, float aDelta) {
		SetFirstParams(aDelta, aDecimationWindow);
	}

	int process(float[] aArray, int aStartPos, int aStopPos, int aLength) {
		// aLength, not aArray.length, is the bound checked against aStopPos and currentPos.
		if ((aArray == null) || (aStartPos >= aStopPos)) return RESULT_INVALID_ARGUMENTS;
		startPos = aStartPos;
		stopPos = aStopPos;
		arrayLength = aLength;
		currentPos = startPos;
		if (stopPos < arrayLength) {
			array = aArray;
		} else
			return RESULT_BAD_ARRAY_STATE;
		inProcess = true;
		// Float.MIN_VALUE is the smallest positive float, so a first value within sufficentDelta
		// of zero counts as equal to its predecessor.
		previousVal = Float.MIN_VALUE;
		int res;
		while (true) {
			if (!shift()) break;
			res = iterate();
			if (res != RESULT_OK) return res;
		}
		findMaximums();
		return RESULT_OK;
	}

	private boolean shift() {
		boolean result = false;
		if ((currentPos > stopPos) || (!inProcess) || ((currentPos < 0) || (currentPos >= arrayLength))) return result;
		before = previousVal;
		current = array[currentPos];
		if (currentPos == stopPos) {
			// With delta 0.5 and a last value of 4, after is 3, so a rise into the last position
			// becomes a MAXIMUM.
			after = array[stopPos] - 2.0f * sufficentDelta;
		} else {
			after = array[currentPos + 1];
		}

		if (isEquals(current, after)) {
			if (isEquals(before, current)) {
				currentState = State.CONSTANT;
			} else if (before < current) {
				currentState = State.COMPLETITION_INCREASE;
			} else if (before > current) {
				currentState = State.COMPLETITION_DECREASE;
			}
		} else if ((current > after)) {
			if (isEquals(before, current))
				currentState = State.GO_TO_DESCENDING;
			else
			if (before < current)
				currentState = State.MAXIMUM;
			else
			if (before > current)
				currentState = State.DECREASE;
		} else if (current < after) {
			if (isEquals(before, current))
				currentState = State.GO_TO_INCREASING;
			else
			if (before < current)
				currentState = State.INCREASE;
			else
			if (before > current)
				currentState = State.MINIMUM;
		}
		return true;
	}

	private int iterate() {
		boolean needSet = false;
		// Saved before the value may be cleared, so the next step compares against the original
		// value.
		previousVal = array[currentPos];
		switch (currentState) {
			case MAXIMUM:
				break;
			case MINIMUM:
				array[currentPos] = replacedVal;
				break;
			case INCREASE:
				array[currentPos] = replacedVal;
				break;
			case DECREASE:
				array[currentPos] = replacedVal;
				break;
			// START_W1 means the flat run was entered rising, START_W0 falling. With no recorded
			// start the walk returns an error code, leaving the array partly changed.
			case GO_TO_DESCENDING:
				switch (currentBufferState) {
					case NONE: return RESULT_UNABLE_TO_DESCEND;
					case START_W0: stopBufferState = StopBuffer.START_W0_STOP_W1;
						break;
					case START_W1: stopBufferState = StopBuffer.START_W1_STOP_W1;
						break;
					case STOP_W0:
						break;
					case STOP_W1:
						break;
					default: break;
				}
				stopIndex = currentPos;
				currentBufferState = Buffer.NONE;
				break;
			case GO_TO_INCREASING:
				switch (currentBufferState) {
					case NONE: return RESULT_UNABLE_TO_INCREASE;
					case START_W0: stopBufferState = StopBuffer.START_W0_STOP_W0;
						break;
					case START_W1: stopBufferState = StopBuffer.START_W1_STOP_W0;
						break;
					case STOP_W0:
						break;
					case STOP_W1:
						break;
					default: break;
				}
				stopIndex = currentPos;
				currentBufferState = Buffer.NONE;
				break;
			case COMPLETITION_DECREASE:
				currentBufferState = Buffer.START_W0;
				startIndex = currentPos;
				break;
			case COMPLETITION_INCREASE:
				currentBufferState = Buffer.START_W1;
				startIndex = currentPos;
				break;
			case CONSTANT:
				break;
			default:
				break;
		}
		// For [1, 3, 3, 3, 2] and a small tolerance: 1 is cleared as a rise, the 3s are opened
		// rising and closed falling and kept, and 2 is cleared as a fall, giving [0, 3, 3, 3, 0].
		needSet = (currentBufferState == Buffer.NONE) & (stopBufferState != StopBuffer.NONE);
		if (needSet) {
			// Only a plateau between a rise and a fall is kept as a maximum
			switch (stopBufferState) {
				case START_W1_STOP_W1:
					break;
				default:
					for (int i = startIndex; i <= stopIndex; i++) {
						array[i] = replacedVal;
					}
					break;
			}
			stopBufferState = StopBuffer.NONE;
			currentBufferState = Buffer.NONE;
		}
		currentPos++;
		return RESULT_OK;
	}

	/**
	 * For startPos 0, stopPos 9 and a window of 4 the windows are 0-3, 4-7 and 8-9; a window is
	 * cleared around its largest value unless that value equals replacedVal.
	 */
	private void findMaximums() {
		int start = startPos;
		int stop = 0;
		boolean isChecked = false;
		while (!isChecked) {
			stop = start + decimationWindow - 1;
			if (stop > stopPos) {
				stop = stopPos;
				isChecked = true;
			}
			if (start >= stopPos) {
				break;
			}
			int indexMax = getGlobalMaximumIndex(start, stop);
			float maxValue = array[indexMax];
			if (maxValue != replacedVal) {
				for (int i = start; i <= stop; i++) array[i] = replacedVal;
			}
			array[indexMax] = maxValue;
			start = stop + 1;
		}
	}

	/**
	 * Among values within sufficentDelta of the largest, picks the one nearest start + (stop -
	 * start) / 2; for window 4-7 that is 5, so equal peaks at 4 and 7 give 4.
	 */
	int getGlobalMaximumIndex(int aStartIndex, int aStopIndex) {
		int indexOfMax = 0;
		int averageIndex = 0;

		float maxValue = -1;
		for (int i = aStartIndex; i <= aStopIndex; i++) {
			if (array[i] > maxValue) {
				maxValue = array[i];
				indexOfMax = i;
			}
		}

		averageIndex = aStartIndex + (aStopIndex - aStartIndex)/2;
		float minDistance = Math.abs(averageIndex - indexOfMax);
		for (int i = aStartIndex; i <= aStopIndex; i++) {
			if ((array[i] != replacedVal)&&(isEquals(array[i], maxValue))) {
				float bufDistance = Math.abs(averageIndex - i);
				if ( bufDistance < minDistance) {
					minDistance = bufDistance;
					indexOfMax = i;
				}
			}
		}
		return indexOfMax;
	}

	/**
	 * A difference of exactly sufficentDelta still counts as equal.
	 */
	private boolean isEquals(float a, float b) {
		return Math.abs(a - b) <= sufficentDelta;
	}
}
