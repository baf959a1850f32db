/*
 * A plain holder for one answer to a message load, filled through its setters and read through its
 * getters. It does no checking and hands back the same map objects it holds, so a caller that
 * changes a returned map changes this answer. A setter given null replaces the non-null default
 * maps.
 */
package landanix.core.bnd.messaging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the backend answers to a load of the messages: the messages of each connection (keyed by
 * the connection's uid), the counts by user status ("UNREAD", "READ"), and the HTTP status of the
 * answer (403 means the account needs updating).
 */
public class RFMessages {

	/**
	 * Mutable: MessagesActivity adds its header rows to it.
	 */
	private Map<String, List<RFMessage>> messagesMap = new HashMap<String, List<RFMessage>>();

	/**
	 * Never null, so callers read the counts without a check.
	 */
	private Map<String, Integer> stats = new HashMap<String, Integer>();

	/**
	 * Stays 0 when the answer never set it, which is none of the codes the class comment names.
	 */
	private int statusCode = 0;

	public RFMessages() {
		super();
	}

	public Map<String, List<RFMessage>> getMessagesMap() {
		return messagesMap;
	}

	public void setMessagesMap(Map<String, List<RFMessage>> messagesMap) {
		this.messagesMap = messagesMap;
	}

	public Map<String, Integer> getStats() {
		return stats;
	}

	public void setStats(Map<String, Integer> stats) {
		this.stats = stats;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
