/*
 * Stand-in for the phone's SMS radio (JSR 120), which MicroEmulator lacks: MicroEmulator serves
 * Connector.open("sms://...") with this class. Its connection makes text messages and "sends"
 * each by printing its address and text on standard output ("SMS to <address>: <text>").
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			private String text;

			public void setPayloadText(String data) {
				text = data;
			}

			public String getPayloadText() {
				return text;
			}
		};
	}

	public void send(Message msg) {
		System.out.println("SMS to " + address + ": " + ((TextMessage) msg).getPayloadText());
	}

	public void close() {
	}
}
