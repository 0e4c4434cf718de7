/*
 * Marks a message as an incoming Message subtype, adding no state or behavior.
 */
package zalnetra.natelib.msg;

public class IncomingMessage extends Message {
}
