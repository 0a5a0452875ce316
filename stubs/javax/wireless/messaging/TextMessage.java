/*
 * Stand-in for the phone's JSR 120 Wireless Messaging API: a text message (see Message).
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	void setPayloadText(String data);

	String getPayloadText();
}
