/*
 * Stand-in for the SMS billing service the handset build links against. It is not rebuilt: it
 * shows the fee text, takes the message settings and refuses every send, so the game stays
 * unpaid.
 */
package app.game;

import java.util.Hashtable;

public final class Billing {

	private static final String FEE = "\u5f00\u542f\u5168\u90e8\u6280\u80fd\u9700\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c"
			+ "\u4fe1\u606f\u8d392\u5143\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u786e\u8ba4\u53d1\u9001\u5417\uff1f";

	private static final String REFUSED = "\u53d1\u9001\u5931\u8d25\uff1a\u8ba1\u8d39\u670d\u52a1\u4e0d\u53ef\u7528\u3002";

	private static Hashtable fields = new Hashtable();

	private static String reply;

	/** The service's current text: its answer to the last send, once, and else the fee text. */
	public static String read() {
		String text = reply == null ? FEE : reply;
		reply = null;
		return text;
	}

	public static void open() {
		fields.clear();
		reply = null;
	}

	public static void set(String key, String value) {
		fields.put(key, value);
	}

	/** Always refused: there is no billing service behind this stand-in. */
	public static boolean send() {
		reply = REFUSED;
		return false;
	}
}
