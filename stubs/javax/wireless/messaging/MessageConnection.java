/*
 * Stand-in for the phone's JSR 120 Wireless Messaging API: a connection that makes and sends
 * messages (see Message).
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
