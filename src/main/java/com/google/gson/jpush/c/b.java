/*
 * Implements ak's a(a_2) for two kinds of reader: an ao has o() called on it, and any other reader
 * has its cached i value rewritten. The static block fills the four strings in b, which make up
 * the message of the IllegalStateException thrown for an unexpected value.
 */
package com.google.gson.jpush.c;

import com.google.gson.jpush.a.a.ao;
import com.google.gson.jpush.a.ak;

final class b extends ak {
	@Override
	public final void a(a_2 reader) {
		int token;
		if (reader instanceof ao) {
			ao jsonTreeReader = (ao) reader;
			jsonTreeReader.o();
		} else {
			// Zero counts as not yet computed, so access$2100 is called first to obtain the value.
			token = reader.i;
			if (token == 0) {
				token = a_2.access$2100(reader);
			}
			// Only 13, 12 and 14 are accepted, rewritten to 9, 8 and 10 respectively; any other
			// value throws.
			switch (token) {
			case 13:
				reader.i = 9;
				break;
			case 12:
				reader.i = 8;
				break;
			case 14:
				reader.i = 10;
				break;
			default:
				// The message interleaves b[3], b[0], b[2] and b[1] with reader.f(), access$2200,
				// reader.u() and reader.q().
				throw new IllegalStateException(b[3] + reader.f() + b[0] + a_2.access$2200(reader) + b[2] + reader.u() + b[1] + reader.q());
			}

		}
	}

	private static final String[] b;

	// XOR-decodes the parts of the error message, one string per pass
	static {
		String[] strings = new String[4];
		String encoded = "";
		// stage starts at -1, so the default branch stores the first string in slot 0. Stages 0, 1
		// and 2 then store into slots 1, 2 and 3, and stage 2 publishes the array to b and leaves
		// the loop.
		int stage = -1;
		String[] result = strings;
		int slot = 0;

		outer: while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int index;
			int decoded;
			if (length <= 1) {
				index = 0;
				decoded = 0;
			} else {
				index = 0;
				decoded = 1;
			}

			while (true) {
				if (decoded == 0) {
					int position = index;
					char[] buffer = chars;
					while (true) {
						char ch = buffer[index];
						int seed;
						// The key repeats every five characters, chosen by position modulo 5.
						switch (position % 5) {
						case 0:
							seed = 5;
							break;
						case 1:
							seed = 87;
							break;
						case 2:
							seed = 32;
							break;
						case 3:
							seed = 97;
							break;
						default:
							seed = 89;
							break;
						}
						buffer[index] = (char) (seed ^ ch);
						index = position + 1;
						if (length != 0) {
							break;
						}
						buffer = chars;
						position = index;
						index = length;
					}
					decoded = 1;
					continue;
				}
				if (length <= index) {
					String value = new String(chars).intern();
					switch (stage) {
					case 0:
						strings[slot] = value;
						encoded = "";
						slot = 2;
						strings = result;
						stage = 1;
						continue outer;
					case 1:
						strings[slot] = value;
						slot = 3;
						strings = result;
						encoded = "";
						stage = 2;
						continue outer;
					case 2:
						strings[slot] = value;
						b = result;
						break outer;
					default:
						strings[slot] = value;
						encoded = "";
						slot = 1;
						strings = result;
						stage = 0;
						continue outer;
					}
				}
				decoded = 0;
			}
		}
	}
}
