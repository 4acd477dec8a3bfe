/*
 * Dismisses the dialog it was built with, for example from a close button.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.view.View;

public final class DetailCloseListener implements View.OnClickListener { public final AlertDialog dialog; public DetailCloseListener(AlertDialog dialog) { this.dialog = dialog; } public void onClick(View v) { dialog.dismiss(); } }
