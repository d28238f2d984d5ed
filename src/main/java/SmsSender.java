import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender {

	public static boolean sendSms(String text, String dest) {
		boolean success = true;

		try {
			MessageConnection conn = (MessageConnection) Connector
					.open(new StringBuffer().append("sms://").append(dest)
							.toString());
			TextMessage msg = (TextMessage) conn.newMessage("text");
			msg.setPayloadText(text);
			conn.send(msg);

			// adAccepted is set only after send returns.
			MainCanvas.adAccepted = true;
		} catch (Exception ex) {
			success = false;
		}
		return success;
	}
}
