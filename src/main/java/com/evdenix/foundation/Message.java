package com.evdenix.foundation;

/**
 * This class provides functionality for build-in replacing of arguments into the strings for logging purposes.
 */
public class Message {
	
	/**
	 * Replaces "{n}" with params[n].toString() for single digits 0 to 9 only. A null array returns
	 * msg unchanged, escapes included. Capacity assumes about three extra chars per parameter.
	 */
	public static String format(String msg, Object[] params) {
		int paramLenEstimate = 0;
		if(params != null) {
			paramLenEstimate = params.length * 3;
			StringBuilder builder = new StringBuilder(msg.length() + paramLenEstimate);
			char[] characters = msg.toCharArray();
			char previous = 0;
			boolean startParam = false;
			int paramIndex = -1;
			for(char c: characters) {
				
				// A second digit aborts the placeholder, so "{12}" is emitted unchanged rather
				// than read as index 12.
				if(startParam && paramIndex == -1) {
					switch(c) {
						case '0': paramIndex = 0;  break;
						case '1': paramIndex = 1;  break;
						case '2': paramIndex = 2;  break;
						case '3': paramIndex = 3;  break;
						case '4': paramIndex = 4;  break;
						case '5': paramIndex = 5;  break;
						case '6': paramIndex = 6;  break;
						case '7': paramIndex = 7;  break;
						case '8': paramIndex = 8;  break;
						case '9': paramIndex = 9;  break;
						default: {
							// start param with index undefined: state invalid. Emit the '{' and this character
							// and continue until we detect a valid (previous <> '\' && c == '{') operator.
							startParam = false;
							paramIndex = -1;
							builder.append('{');
							builder.append(c);
						}
					}
				} else if( startParam && paramIndex != -1) {
					// within param
					if(c=='}') {
						// try to grab param
						if(paramIndex < params.length) {
							if(params[paramIndex] != null) {
								builder.append(params[paramIndex].toString());
							} else {
								// A null element prints as "<null>" instead of throwing.
								builder.append("<null>");
							}
						} else {
							// An index past the array end is written back as typed, e.g. "{5}"
							// with two parameters stays "{5}".
							builder.append('{');
							builder.append(paramIndex);
							builder.append('}');
						}
					} else {
						// invalid we dump the built state and start from scratch
						builder.append('{').append(paramIndex).append(c);
					}
					startParam = false;
					paramIndex = -1;
				} else {
					if(c=='{') {
						// A backslash before '{' prints the brace literally in the backslash's
						// place: "\{0}" gives "{0}".
						if(previous != '\\') {
							startParam = true;
						} else {
							builder.setCharAt(builder.length() - 1, c);
						}
					} else {
						builder.append(c);
					}
				}
				previous = c;
			}
			// An unfinished placeholder at the end is emitted as typed.
			if(startParam) {
				builder.append('{').append(paramIndex == -1 ? "" : String.valueOf(paramIndex));
			}
			return builder.toString();
		} else {
			return msg;
		}
	}
	
	private Message() { }
}
