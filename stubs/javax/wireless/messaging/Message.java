/*
 * Stand-in for the phone's JSR 120 Wireless Messaging API (javax.wireless.messaging), which
 * MicroEmulator lacks and no registry serves: only the members the game calls. The radio
 * behind it is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {
}
