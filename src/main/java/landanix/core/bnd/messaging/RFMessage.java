/*
 * Serializable data holder for one message: identifiers, category, read status, trigger source,
 * timestamp, subject, body, links and a row type. Every field has a getter and a setter except
 * links. The links list is created lazily and edited through the list that getLinks returns.
 * Defaults are msgId -1, category CATEGORY_MESSAGE, status USERSTATUS_UNREAD, trigger "APP" and
 * type TYPE_CONTENT; the other fields start null.
 */
package landanix.core.bnd.messaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RFMessage implements Serializable {

	private String titleLeft = null;
	private String titleRight = null;
	private String parentId = null;
	/**
	 * Holds -1 until setMsgId is called.
	 */
	private int msgId = -1;
	private int category = CATEGORY_MESSAGE;
	private int userStatus = USERSTATUS_UNREAD;

	/**
	 * Same value as TRIGGER_APPLICATION; TRIGGER_NOTIFICATION is the other trigger constant
	 * offered.
	 */
	private String trigger = "APP";

	private Date dateTime = null;
	private String subject = null;
	private String body = null;
	private List<String> links = null;

	private int mType = TYPE_CONTENT;

	public static final String TRIGGER_APPLICATION = "APP";
	public static final String TRIGGER_NOTIFICATION = "NOT";

	//User Status
	/** User has not read message */
	public static int USERSTATUS_UNREAD = 1;
	/** User has read message */
	public static int USERSTATUS_READ = 2;
	/** User has read message and has checked if it should be deleted or not */
	public static int USERSTATUS_READ_REMOVED = 3;
	/** User has chosen to discard message */
	public static int USERSTATUS_DISCARDED = 4;

	//Category
	public static int CATEGORY_MESSAGE = 1;
	public static int CATEGORY_NOTIFICATION_PUSH = 2;
	
	//Types
	public static int TYPE_HEADER = 0;
	public static int TYPE_CONTENT = 1;

	public RFMessage() {
		super();
	}
	
	//Messages details:
	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(int userStatus) {
		this.userStatus = userStatus;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
	
	public String getTrigger() {
		return trigger;
	}

	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}

	/**
	 * Returns the same list on every call, so adding to the result changes this message; a new
	 * message yields an empty list, never null.
	 */
	public List<String> getLinks() {
		if( links == null) {
			links = new ArrayList<String>();
		}

		return links;
	}
	
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getParentId() {
		return parentId;
	}
	
	public void setTitleLeft( String titleLeft) {
		this.titleLeft = titleLeft;
	}
	
	public String getTitleLeft() {
		return this.titleLeft;
	}

	public void setTitleRight( String titleRight) {
		this.titleRight = titleRight;
	}
	
	public String getTitleRight() {
		return this.titleRight;
	}

	/**
	 * The constants offered are TYPE_HEADER (0) and TYPE_CONTENT (1), but any int is stored as
	 * given.
	 */
	public void setMType(int mType) {
		this.mType = mType;
	}
	
	public int getMType() {
		return this.mType;
	}

}
