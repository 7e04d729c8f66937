// Stand-in for the host platform's bridge message library: DBG_DEBUG writes to java.util.logging.
package MITI.messages.MIRModelBridge;

import java.util.logging.Logger;

public final class BLIB {

	public static final Message DBG_DEBUG = new Message();

	public static final class Message {
		private static final Logger LOGGER = Logger.getLogger("MITI.MIRModelBridge");

		public void log(String text) {
			LOGGER.fine(text);
		}
	}
}
