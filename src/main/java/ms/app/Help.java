/*
 * Shows the help text from resources in a single text view that fills the screen, with no layout
 * file and no other controls.
 */
package ms.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The help screen that every options menu opens.
 */
public class Help extends Activity implements Constants
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.HELP_TEXT);
		setContentView(text);
	}
}
