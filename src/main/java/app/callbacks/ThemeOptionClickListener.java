/*
 * Click listener whose payload type depends on kind. Kind 0 treats payload as an AlertDialog and
 * dismisses it, acting as a cancel button. Any other kind treats payload as a Theme choice
 * on the theme picker screen. It saves the chosen key, reapplies the theme to the picker, then
 * restyles every row so that only the row matching the current key shows the check mark.
 */
package app.callbacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalreto.zalreto.util.ThemeManager.Theme;
import com.zalreto.zalreto.util.ThemeManager;
import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.ThemePickerActivity;

public final class ThemeOptionClickListener implements View.OnClickListener {

    public final int kind;
    public final Activity activity;

    public final Object payload;

    public ThemeOptionClickListener(Activity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                ((AlertDialog) payload).dismiss();
                break;
            default:
                Theme theme = (Theme) payload;
                // The key is normalized before it is saved, so the stored value may differ from
                // theme.key; apply() writes in the background.
                ThemeManager.setThemeKey(theme.key);
                Toast.makeText((ThemePickerActivity) activity, R.string.theme_applied, Toast.LENGTH_SHORT).show();
                ((ThemePickerActivity) activity).applyTheme();
                LinearLayout listContainer = (LinearLayout) ((ThemePickerActivity) activity).findViewById(R.id.themeList);
                // Rows are compared with the key ThemeManager reports after the save, not with
                // theme.key. Children without an ItemViewHolder tag are skipped.
                String currentKey = ThemeManager.getThemeKey();
                for (int index = 0; index < listContainer.getChildCount(); index++) {
                    View itemView = listContainer.getChildAt(index);
                    Object holder = itemView.getTag();
                    if (holder instanceof ItemViewHolder) {
                        ItemViewHolder itemHolder = (ItemViewHolder) holder;
                        ((ThemePickerActivity) activity).styleThemeItem(itemHolder.view, itemHolder.theme, itemHolder.theme.key.equals(currentKey));
                        itemHolder.title.setText(itemHolder.theme.key.equals(currentKey) ? "✓" : "");
                    }
                }
        }
    }
}
