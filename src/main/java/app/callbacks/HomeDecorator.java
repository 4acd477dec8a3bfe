/*
 * Styles the home screen from the current theme. applyTheme paints the window, top bar, input
 * fields, buttons, bottom navigation, badge and refresh spinners. It then calls updateTabSelection
 * for each tab and places and tints three full-screen decoration images. updateTabSelection finds
 * the icon and emoji views for a tab and passes them to styleTab, which shows either a custom
 * emoji or a bold or gray icon. Colors come from ThemeManager.currentTheme, and the per-theme
 * emoji and texts come from ThemeManager.decorations, which is read only after ensureLoaded.
 * sizeBottomNav is separate: it sets the navigation bar to two thirds of the screen width.
 */
package app.callbacks;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalreto.zalreto.R;

import graphics.DrawableFactory;
import app.theme.SessionData;
import app.theme.ThemeColors;
import app.theme.ThemeManager;

public final class HomeDecorator {

    /**
     * Theme keys are compared with ThemeColors.key. The mylan key takes flat-color branches and
     * gets no navigation highlight, and mylan and crow both hide the decoration images.
     */
    private static final String THEME_MYLAN = "mylan";
    private static final String THEME_CROW = "crow";
    private static final String THEME_RED_FOX = "red_fox";
    private static final String THEME_GOLDEN_SUN = "golden_sun";
    private static final String THEME_LEMON = "lemon";
    private static final String THEME_FROG = "frog";
    private static final String THEME_TURTLE = "turtle";
    private static final String THEME_BLUEBIRD = "bluebird";
    private static final String THEME_CAT = "cat";
    private static final String THEME_RABBIT = "rabbit";
    private static final String THEME_SAKURA = "sakura";
    private static final String THEME_CAMP = "camp";
    private static final String THEME_OCEAN = "ocean";
    private static final String THEME_MINT = "mint";
    private static final String THEME_CARAMEL = "caramel";
    private static final String THEME_NIGHT = "night";

    /**
     * Every view is looked up by id on each call and nothing is cached, so the methods work only
     * once the activity's layout holds these ids.
     */
    public final Activity activity;
    /**
     * Used only in applyTheme, to read the current page index through its home field.
     */
    public final HomeCallback navigator;

    public HomeDecorator(Activity activity, HomeCallback navigator) {
        this.activity = activity;
        this.navigator = navigator;
    }

    // ===== 底部导航宽度 =====

    public final void sizeBottomNav() {
        // Returns quietly when there is no bottomNav view. The width is worked out from the screen
        // metrics, not from the parent's size.
        Activity a = activity;
        try {
            final View nav = a.findViewById(R.id.bottomNav);
            if (nav == null) return;
            DisplayMetrics dm = a.getResources().getDisplayMetrics();
            // Two thirds of the screen width in pixels, rounded. For example, a 1080 px wide
            // screen gives Math.round(720.0) = 720.
            final int width = Math.round(dm.widthPixels * 2.0F / 3.0F);
            ViewGroup.LayoutParams lp = nav.getLayoutParams();
            // Side margins are zeroed so the whole computed width goes to the bar. Params of any
            // other type are replaced by new LinearLayout params with WRAP_CONTENT height, which
            // drops any margins they had.
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                llp.width = width;
                llp.leftMargin = 0;
                llp.rightMargin = 0;
                nav.setLayoutParams(llp);
            } else {
                nav.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            nav.requestLayout();
        } catch (Exception e) {
            // 忽略装饰性调用失败
        } catch (Error e) {
            // Exceptions are dropped because the resize is only cosmetic, but an Error is logged
            // and rethrown so it still reaches the caller.
            Log.e("HomeViewDecorator", "捕获到 Error，已记录并向上抛出", e);
            throw e;
        }
    }

    /**
     * The button is matched by reference against the activity's three tab views. A button that
     * matches none of them only gets setSelected, with no icon or label change.
     */
    public final void updateTabSelection(Button tab, boolean selected) {
        ThemeColors tp = ThemeManager.currentTheme();
        final int textActive = tp.primary;
        final int textInactive = ThemeManager.navTextInactive;
        // ensureLoaded runs before the decorations map is read. A theme with no entry gives a null
        // deco, so every tab falls back to its drawable icons.
        ThemeManager.ensureLoaded();
        SessionData deco = ThemeManager.decorations.get(ThemeManager.currentThemeKey());
        tab.setSelected(selected);
        Activity a = activity;

        // 各 Tab 样式：图标、自定义 emoji、选中粗体、颜色
        if (tab == a.findViewById(R.id.tabTodos)) {
            // Each branch passes that tab's icon view, emoji view and emoji to styleTab, then
            // colors and bolds its label. The branches differ only in view ids and drawables.
            styleTab((ImageView) a.findViewById(R.id.tabTodosIcon), (TextView) a.findViewById(R.id.tabTodosEmoji),
                    deco != null ? deco.todosTabEmoji : null,
                    R.drawable.ic_tab_todo_bold, R.drawable.ic_tab_todo_gray,
                    selected, textActive, textInactive);
            TextView tvTodosText = (TextView) a.findViewById(R.id.tvTodosTabText);
            // A missing label view is skipped, but the icon or emoji above has already been
            // styled.
            if (tvTodosText != null) {
                tvTodosText.setTextColor(selected ? textActive : textInactive);
                tvTodosText.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }
        } else if (tab == a.findViewById(R.id.tabNotes)) {
            styleTab((ImageView) a.findViewById(R.id.tabNotesIcon), (TextView) a.findViewById(R.id.tabNotesEmoji),
                    deco != null ? deco.notesTabEmoji : null,
                    R.drawable.ic_tab_list_bold, R.drawable.ic_tab_list_gray,
                    selected, textActive, textInactive);
            TextView tvNotes = (TextView) a.findViewById(R.id.tvNotesTabText);
            if (tvNotes != null) {
                tvNotes.setTextColor(selected ? textActive : textInactive);
                tvNotes.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }
        } else if (tab == a.findViewById(R.id.tabSettings)) {
            styleTab((ImageView) a.findViewById(R.id.tabSettingsIcon), (TextView) a.findViewById(R.id.tabSettingsEmoji),
                    deco != null ? deco.settingsTabEmoji : null,
                    R.drawable.ic_tab_me_bold, R.drawable.ic_tab_me_gray,
                    selected, textActive, textInactive);
            TextView tvSettings = (TextView) a.findViewById(R.id.tvSettingsTabText);
            if (tvSettings != null) {
                tvSettings.setTextColor(selected ? textActive : textInactive);
                tvSettings.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }
        }
    }

    /**
     * Shows exactly one of the two views: the emoji TextView when it exists and the emoji is
     * non-empty, otherwise the ImageView. Either view may be null, and a null view is skipped.
     */
    public static void styleTab(ImageView iv, TextView tv,
                                  String customEmoji,
                                  int boldRes, int grayRes, boolean selected,
                                  int textActive, int textInactive) {
        // When tv is null the emoji is ignored and the icon path runs, so a tab is not left blank
        // just because its emoji view is missing.
        boolean hasCustomEmoji = tv != null && customEmoji != null && !customEmoji.isEmpty();
        if (iv != null) {
            if (hasCustomEmoji) {
                iv.setVisibility(View.GONE);
            } else {
                iv.setVisibility(View.VISIBLE);
                // The icon is both swapped between the bold and gray drawables and tinted with the
                // active or inactive color.
                iv.setImageResource(selected ? boldRes : grayRes);
                iv.setColorFilter(selected ? textActive : textInactive);
            }
        }
        if (tv != null) {
            if (hasCustomEmoji) {
                tv.setText(customEmoji);
                tv.setVisibility(View.VISIBLE);
                // The emoji text gets no color, so selection is shown only by opacity: fully
                // opaque when selected, 40% when not.
                tv.setAlpha(selected ? 1.0f : 0.4f);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    // ===== 主题应用 =====

    public static void setTextOrHide(TextView tv, String text) {
        // Null or empty text hides the view instead of showing a blank. Any other text is set and
        // the view is made visible again, so a view hidden under one theme reappears under another
        // that has text for it.
        if (tv == null) return;
        if (text == null || text.isEmpty()) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(text);
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds new drawables on every call instead of changing existing ones, so the method can
     * simply be called again after a theme switch. Each section checks the mylan key for a flat
     * color; other keys get gradients derived from primary.
     */
    public final void applyTheme() {
        ThemeColors tp = ThemeManager.currentTheme();
        final String key = tp.key;
        final int primary = tp.primary;
        // Holds the theme's background color, which is used only for the mylan window.
        final int background = tp.background;
        final int divider = tp.divider;
        Activity a = activity;

        // 窗口背景
        GradientDrawable bg = DrawableFactory.create(0);
        if (THEME_MYLAN.equals(key)) {
            bg.setColor(background);
        } else {
            bg.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            // Other themes get a vertical gradient from primary lightened by 0.92 at the top to
            // primary lightened by 0.72 at the bottom.
            bg.setColors(new int[]{ThemeManager.lighten(primary, 0.92f), ThemeManager.lighten(primary, 0.72f)});
        }
        a.getWindow().getDecorView().setBackground(bg);

        // 顶栏
        GradientDrawable topBgDrawable = new GradientDrawable();
        topBgDrawable.setShape(GradientDrawable.RECTANGLE);
        if (THEME_MYLAN.equals(key)) {
            // Mylan uses primary darkened by 0.15. Other themes run left to right from primary
            // darkened by 0.2 to primary lightened by 0.45.
            topBgDrawable.setColor(ThemeManager.darken(primary, 0.15f));
        } else {
            topBgDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            topBgDrawable.setColors(new int[]{ThemeManager.darken(primary, 0.2f), ThemeManager.lighten(primary, 0.45f)});
        }
        View topBar = a.findViewById(R.id.topBar);
        if (topBar != null) topBar.setBackground(topBgDrawable);

        // 顶栏装饰文字（按主题显示/隐藏）
        ThemeManager.ensureLoaded();
        // Looked up by currentThemeKey after ensureLoaded. If the theme has no entry, all three
        // top-bar texts are hidden through setTextOrHide.
        SessionData homeDeco = ThemeManager.decorations.get(ThemeManager.currentThemeKey());
        setTextOrHide((TextView) a.findViewById(R.id.tvTopDecoLeft),
                homeDeco == null ? null : homeDeco.topDecoLeft);
        setTextOrHide((TextView) a.findViewById(R.id.tvTopDecoMid),
                homeDeco == null ? null : homeDeco.topDecoMid);
        setTextOrHide((TextView) a.findViewById(R.id.tvTopMascot),
                homeDeco == null ? null : homeDeco.topMascot);

        // 顶栏文字 / 图标（固定白字）
        TextView tvTitle = (TextView) a.findViewById(R.id.tvTitle);
        if (tvTitle != null) tvTitle.setTextColor(Color.WHITE);
        ImageView btnNotice = (ImageView) a.findViewById(R.id.btnNotice);
        if (btnNotice != null) btnNotice.setColorFilter(Color.WHITE);

        // 输入框背景
        GradientDrawable etBgDrawable = DrawableFactory.create(0);
        if (THEME_MYLAN.equals(key)) {
            // White with alpha byte 0xE6, that is 230 of 255 or about 90% opaque.
            etBgDrawable.setColor(0xE6FFFFFF);
        } else {
            etBgDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            // Other themes run left to right from primary lightened by 0.6 to the same translucent
            // white.
            etBgDrawable.setColors(new int[]{ThemeManager.lighten(primary, 0.6f), 0xE6FFFFFF});
        }
        // The corner radius is 20dp converted by dpToPx. This one drawable instance is then set on
        // all four EditTexts, so a later change to it would show in all four.
        etBgDrawable.setCornerRadius(dpToPx(20));
        ((EditText) a.findViewById(R.id.etSearch)).setBackground(etBgDrawable);
        ((EditText) a.findViewById(R.id.etNewTodo)).setBackground(etBgDrawable);
        ((EditText) a.findViewById(R.id.etNoteTitle)).setBackground(etBgDrawable);
        ((EditText) a.findViewById(R.id.etNoteContent)).setBackground(etBgDrawable);

        ImageView btnNoteLock = (ImageView) a.findViewById(R.id.btnNoteLock);
        // These content-area icons take primary, unlike the top-bar icons, which stay white.
        if (btnNoteLock != null) btnNoteLock.setColorFilter(primary);
        ImageView btnSearchClose = (ImageView) a.findViewById(R.id.btnSearchClose);
        if (btnSearchClose != null) btnSearchClose.setColorFilter(primary);
        if (a.findViewById(R.id.btnTodoClock) != null)
            ((ImageButton) a.findViewById(R.id.btnTodoClock))
                    .setBackgroundTintList(ColorStateList.valueOf(primary));

        // FAB 圆形按钮 tint 着色
        ColorStateList fabTint = ColorStateList.valueOf(primary);
        // Only the background is tinted with primary; the image drawn on it keeps its own colors.
        if (a.findViewById(R.id.fabAddNote) != null) ((ImageView) a.findViewById(R.id.fabAddNote)).setBackgroundTintList(fabTint);
        if (a.findViewById(R.id.fabAddTodo) != null) ((ImageView) a.findViewById(R.id.fabAddTodo)).setBackgroundTintList(fabTint);

        // 底部导航栏背景（半透明 + 主题渐变）+ 白色顶部高光
        GradientDrawable navBgDrawable = DrawableFactory.create(0);
        if (THEME_MYLAN.equals(key)) {
            // Forces the alpha byte to 0xE6 while keeping the RGB of primary lightened by 0.6. For
            // example, if lighten returned 0xFFAABBCC, the result is 0xE6AABBCC.
            navBgDrawable.setColor((0xE6000000 | (ThemeManager.lighten(primary, 0.6f) & 0xFFFFFF)));
        } else {
            navBgDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            // Other themes run left to right from primary lightened by 0.55 to primary itself.
            navBgDrawable.setColors(new int[]{ThemeManager.lighten(primary, 0.55f), primary});
        }
        navBgDrawable.setCornerRadius(dpToPx(36));
        if (THEME_MYLAN.equals(key)) {
            // 默认：无高光
            a.findViewById(R.id.bottomNav).setBackground(navBgDrawable);
        } else {
            // 其他主题叠加白色顶部高光
            GradientDrawable whiteHighlight = DrawableFactory.create(0);
            whiteHighlight.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            // White at alpha 0x8C (140 of 255) at the top fades to fully transparent at the
            // bottom. It uses the same 36dp radius as the bar, so the highlight follows the bar's
            // rounded corners.
            whiteHighlight.setColors(new int[]{0x8CFFFFFF, 0});
            whiteHighlight.setCornerRadius(dpToPx(36));
            // LayerDrawable draws its layers in array order, so the highlight is painted over the
            // gradient.
            LayerDrawable layered = new LayerDrawable(new Drawable[]{navBgDrawable, whiteHighlight});
            a.findViewById(R.id.bottomNav).setBackground(layered);
        }

        // 顶部分割线
        View dividerTop = a.findViewById(R.id.dividerTop);
        if (dividerTop != null) dividerTop.setBackgroundColor(divider);

        // 待办角标
        if (a.findViewById(R.id.tabTodoBadge) != null) {
            GradientDrawable badgeBg = new GradientDrawable();
            badgeBg.setShape(GradientDrawable.RECTANGLE);
            badgeBg.setColor(primary);
            // The badge is a primary-colored rectangle with 12dp rounded corners, built fresh on
            // each call.
            badgeBg.setCornerRadius(dpToPx(12));
            ((TextView) a.findViewById(R.id.tabTodoBadge)).setBackground(badgeBg);
        }

        SwipeRefreshLayout nSrl = (SwipeRefreshLayout) a.findViewById(R.id.srlNotes);
        // Both pull-to-refresh spinners use primary as their only scheme color.
        nSrl.setColorSchemeColors(primary);
        SwipeRefreshLayout tSrl = (SwipeRefreshLayout) a.findViewById(R.id.srlTodos);
        tSrl.setColorSchemeColors(primary);

        // 底 Tab 选中态着色
        int activeIdx = navigator.home.currentPage();
        updateTabSelection((Button) a.findViewById(R.id.tabNotes), activeIdx == 0);
        updateTabSelection((Button) a.findViewById(R.id.tabTodos), activeIdx == 1);
        updateTabSelection((Button) a.findViewById(R.id.tabSettings), activeIdx == 3);

        // 全屏三层装饰：按主题 key 定位；mylan 与 crow 隐藏，其余显示。
        if (a.findViewById(R.id.ivDecorTop) != null
                && a.findViewById(R.id.ivDecorSunflower) != null
                && a.findViewById(R.id.ivDecorBottom) != null) {
            if (a.findViewById(R.id.ivDecorTop) != null
                    && a.findViewById(R.id.ivDecorSunflower) != null
                    && a.findViewById(R.id.ivDecorBottom) != null) {
                // Mylan and crow hide all three images, and every other key shows them. A key not
                // listed below keeps whatever positions the views already had.
                if (THEME_MYLAN.equals(key) || THEME_CROW.equals(key)) {
                    ((ImageView) a.findViewById(R.id.ivDecorTop)).setVisibility(View.GONE);
                    ((ImageView) a.findViewById(R.id.ivDecorSunflower)).setVisibility(View.GONE);
                    ((ImageView) a.findViewById(R.id.ivDecorBottom)).setVisibility(View.GONE);
                } else {
                    ((ImageView) a.findViewById(R.id.ivDecorTop)).setVisibility(View.VISIBLE);
                    ((ImageView) a.findViewById(R.id.ivDecorSunflower)).setVisibility(View.VISIBLE);
                    ((ImageView) a.findViewById(R.id.ivDecorBottom)).setVisibility(View.VISIBLE);
                    // 每个主题定制一组装饰定位
                    if (THEME_RED_FOX.equals(key)) {
                        // The numbers after the gravity are size, start, top, end and bottom in
                        // dp. For example, 84, 2, 2, 0, 0 makes an 84dp square 2dp from the
                        // top-start corner.
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorTop), Gravity.TOP | Gravity.START, 84, 2, 2, 0, 0);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorSunflower), Gravity.BOTTOM | Gravity.START, 104, 12, 0, 0, 120);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorBottom), Gravity.BOTTOM | Gravity.END, 112, 0, 0, 12, 96);
                    } else if (THEME_GOLDEN_SUN.equals(key)) {
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorTop), Gravity.TOP | Gravity.END, 96, 0, 2, 4, 0);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorSunflower), Gravity.TOP | Gravity.END, 76, 0, 2, 6, 0);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorBottom), Gravity.BOTTOM | Gravity.END, 140, 0, 0, 10, 104);
                    } else if (THEME_LEMON.equals(key)) {
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorTop), Gravity.TOP | Gravity.START, 62, 2, 2, 0, 0);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorSunflower), Gravity.BOTTOM | Gravity.END, 88, 0, 0, 10, 104);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorBottom), Gravity.TOP | Gravity.END, 58, 0, 2, 4, 0);
                    } else if (THEME_FROG.equals(key)) {
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorTop), Gravity.TOP | Gravity.START, 72, 2, 2, 0, 0);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorSunflower), Gravity.BOTTOM | Gravity.START, 104, 12, 0, 0, 108);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorBottom), Gravity.BOTTOM | Gravity.END, 96, 0, 0, 12, 96);
                    } else if (THEME_TURTLE.equals(key)) {
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorTop), Gravity.BOTTOM | Gravity.START, 76, 10, 0, 0, 116);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorSunflower), Gravity.BOTTOM | Gravity.END, 120, 0, 0, 10, 100);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorBottom), Gravity.TOP | Gravity.END, 56, 0, 2, 4, 0);
                    } else if (THEME_BLUEBIRD.equals(key)) {
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorTop), Gravity.BOTTOM | Gravity.START, 92, 10, 0, 0, 108);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorSunflower), Gravity.BOTTOM | Gravity.END, 100, 0, 0, 10, 96);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorBottom), Gravity.TOP | Gravity.START, 56, 2, 2, 0, 0);
                    } else if (THEME_CAT.equals(key)) {
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorTop), Gravity.BOTTOM | Gravity.START, 96, 8, 0, 0, 120);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorSunflower), Gravity.CENTER_VERTICAL | Gravity.END, 96, 0, 0, 8, 0);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorBottom), Gravity.TOP | Gravity.END, 58, 0, 2, 4, 0);
                    } else if (THEME_CROW.equals(key)) {
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorTop), Gravity.TOP | Gravity.END, 84, 0, 12, 12, 0);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorSunflower), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 56, 0, 8, 0, 0);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorBottom), Gravity.BOTTOM | Gravity.END, 100, 0, 0, 12, 108);
                    } else if (THEME_RABBIT.equals(key)) {
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorTop), Gravity.BOTTOM | Gravity.START, 88, 10, 0, 0, 112);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorSunflower), Gravity.BOTTOM | Gravity.END, 84, 0, 0, 10, 100);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorBottom), Gravity.TOP | Gravity.START, 60, 2, 2, 0, 0);
                    } else if (THEME_SAKURA.equals(key)) {
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorTop), Gravity.TOP | Gravity.START, 68, 2, 2, 0, 0);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorSunflower), Gravity.TOP | Gravity.END, 58, 0, 2, 6, 0);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorBottom), Gravity.BOTTOM | Gravity.END, 108, 0, 0, 10, 104);
                    } else if (THEME_CAMP.equals(key)) {
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorTop), Gravity.BOTTOM | Gravity.START, 100, 8, 0, 0, 112);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorSunflower), Gravity.BOTTOM | Gravity.END, 96, 0, 0, 8, 104);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorBottom), Gravity.CENTER_VERTICAL | Gravity.END, 64, 0, 0, 8, 0);
                    } else if (THEME_OCEAN.equals(key)) {
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorTop), Gravity.BOTTOM | Gravity.START, 84, 10, 0, 0, 116);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorSunflower), Gravity.BOTTOM | Gravity.END, 88, 0, 0, 10, 100);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorBottom), Gravity.TOP | Gravity.START, 58, 2, 2, 0, 0);
                    } else if (THEME_MINT.equals(key)) {
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorTop), Gravity.TOP | Gravity.START, 66, 2, 2, 0, 0);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorSunflower), Gravity.BOTTOM | Gravity.START, 88, 14, 0, 0, 108);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorBottom), Gravity.BOTTOM | Gravity.END, 92, 0, 0, 10, 96);
                    } else if (THEME_CARAMEL.equals(key)) {
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorTop), Gravity.BOTTOM | Gravity.START, 96, 10, 0, 0, 116);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorSunflower), Gravity.CENTER_VERTICAL | Gravity.END, 92, 0, 0, 10, 0);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorBottom), Gravity.TOP | Gravity.END, 60, 0, 2, 4, 0);
                    } else if (THEME_NIGHT.equals(key)) {
                        // 夜晚：隐藏底部装饰
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorTop), Gravity.TOP | Gravity.END, 76, 0, 2, 6, 0);
                        placeDecor((ImageView) a.findViewById(R.id.ivDecorSunflower), Gravity.TOP | Gravity.START, 64, 2, 2, 0, 0);
                        a.findViewById(R.id.ivDecorBottom).setVisibility(View.GONE);
                    }

                    // 带垂直 TOP 位的装饰统一留 2dp 上边距
                    for (View dv : new View[]{
                            a.findViewById(R.id.ivDecorTop),
                            a.findViewById(R.id.ivDecorSunflower),
                            a.findViewById(R.id.ivDecorBottom)}) {
                        // This runs after placeDecor, so for each visible image that passes the
                        // gravity test the 2dp margin replaces the top margin given to placeDecor.
                        // GONE images, such as the night bottom image, are skipped.
                        if (dv.getVisibility() == View.GONE) continue;
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dv.getLayoutParams();
                        if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                            lp.topMargin = dpToPx(2);
                            dv.setLayoutParams(lp);
                        }
                    }
                }
            }
            // 三层装饰：设置图片；保持原色时清除着色，否则按主题色着色
            ((ImageView) a.findViewById(R.id.ivDecorTop)).setImageResource(tp.decorTopRes);
            ((ImageView) a.findViewById(R.id.ivDecorSunflower)).setImageResource(tp.decorSunflowerRes);
            ((ImageView) a.findViewById(R.id.ivDecorBottom)).setImageResource(tp.decorBottomRes);
            // The images above are set for every theme, hidden or not. keepOriginalColors clears
            // any tint left by an earlier theme and restores full opacity. Night tints with
            // primary at 0.9 alpha. All other themes tint with primary at 0.34, with the bottom
            // image a little fainter at 0.30.
            if (tp.keepOriginalColors) {
                ((ImageView) a.findViewById(R.id.ivDecorTop)).setColorFilter(null);
                ((ImageView) a.findViewById(R.id.ivDecorSunflower)).setColorFilter(null);
                ((ImageView) a.findViewById(R.id.ivDecorBottom)).setColorFilter(null);
                ((ImageView) a.findViewById(R.id.ivDecorTop)).setAlpha(1.0f);
                ((ImageView) a.findViewById(R.id.ivDecorSunflower)).setAlpha(1.0f);
                ((ImageView) a.findViewById(R.id.ivDecorBottom)).setAlpha(1.0f);
            } else if (THEME_NIGHT.equals(key)) {
                ((ImageView) a.findViewById(R.id.ivDecorTop)).setColorFilter(primary);
                ((ImageView) a.findViewById(R.id.ivDecorSunflower)).setColorFilter(primary);
                ((ImageView) a.findViewById(R.id.ivDecorBottom)).setColorFilter(primary);
                ((ImageView) a.findViewById(R.id.ivDecorTop)).setAlpha(0.9f);
                ((ImageView) a.findViewById(R.id.ivDecorSunflower)).setAlpha(0.9f);
                ((ImageView) a.findViewById(R.id.ivDecorBottom)).setAlpha(0.9f);
            } else {
                ((ImageView) a.findViewById(R.id.ivDecorTop)).setColorFilter(primary);
                ((ImageView) a.findViewById(R.id.ivDecorSunflower)).setColorFilter(primary);
                ((ImageView) a.findViewById(R.id.ivDecorBottom)).setColorFilter(primary);
                ((ImageView) a.findViewById(R.id.ivDecorTop)).setAlpha(0.34f);
                ((ImageView) a.findViewById(R.id.ivDecorSunflower)).setAlpha(0.34f);
                ((ImageView) a.findViewById(R.id.ivDecorBottom)).setAlpha(0.30f);
            }
        }
    }

    /**
     * Multiplies dp by the screen density and rounds to the nearest pixel. At density 2.75, 36dp
     * gives 99 px and 2dp gives Math.round(5.5) = 6.
     */
    public final int dpToPx(int dp) {
        return Math.round(activity.getResources().getDisplayMetrics().density * dp);
    }

    /**
     * Replaces the view's layout params with new FrameLayout params: a square of sizeDp on each
     * side at the given gravity. startDp and endDp are stored as leftMargin and rightMargin.
     */
    public final void placeDecor(ImageView v, int gravity, int sizeDp, int startDp, int topDp, int endDp, int bottomDp) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                dpToPx(sizeDp), dpToPx(sizeDp), gravity);
        lp.leftMargin = dpToPx(startDp);
        lp.topMargin = dpToPx(topDp);
        lp.rightMargin = dpToPx(endDp);
        lp.bottomMargin = dpToPx(bottomDp);
        v.setLayoutParams(lp);
    }
}
