package keystore;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Asks for the PIN in a modal Swing dialog; OK sets the password, Cancel leaves it unset.
 */
public class SwingPasswordCallbackHandler implements CallbackHandler {

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (!(callback instanceof PasswordCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
			PasswordCallback passwordCallback = (PasswordCallback) callback;
			final JPasswordField field = new JPasswordField(20);
			JOptionPane pane = new JOptionPane(new Object[] {passwordCallback.getPrompt(), field},
					JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
				@Override
				public void selectInitialValue() {
					// the field takes the focus; Enter presses OK, the default button
					field.requestFocusInWindow();
				}
			};
			JDialog dialog = pane.createDialog(null, "PIN");
			dialog.setVisible(true);
			dialog.dispose();
			if (Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
				passwordCallback.setPassword(field.getPassword());
			}
		}
	}
}
