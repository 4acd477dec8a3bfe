/*
 * Maps free-form repeat values to a fixed set of canonical keys and back to display labels. Inputs
 * may be canonical keys, aliases or labels, in any case. A single instance is created lazily and
 * cached; it is parsed once from the asset JSON. Any problem (no context yet, an empty or missing
 * file, malformed JSON, no values, or no "none") yields the hard-coded contract instead. Every
 * lookup trims and lowercases the input with Locale.ROOT.
 */
package com.zalreto.zalreto.contracts;

import android.content.Context;
import android.content.res.AssetManager;

import com.zalreto.zalreto.ZalretoApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据契约（data-contract.json）的运行时读取器。
 *
 * <p>枚举值（如 repeat）从 assets 中的 {@value #ASSET_NAME} 加载，读取或解析失败时回落到内置契约。
 * 提供 normalize / label 两个核心 API。</p>
 */
public final class DataContract {

    private static final String TAG = "DataContract";
    public static final String ASSET_NAME = "data-contract.json";
    public static final String SOURCE_ASSETS = "assets:" + ASSET_NAME;
    public static final String SOURCE_BUILTIN = "builtin";

    /**
     * volatile is required by the double-checked locking in get(); without it another thread could
     * observe a partly constructed instance.
     */
    private static volatile DataContract sInstance;

    /**
     * Keys are trimmed, lowercased canonicals, labels and aliases; values are canonical keys. On a
     * collision the entry written last wins.
     */
    private final Map<String, String> aliasToCanonical;
    private final Map<String, String> canonicalToLabel;
    /**
     * Kept in contract order and exposed only through canonicals(). A canonical listed twice in
     * the asset appears twice here.
     */
    private final List<String> canonicals;
    private final String source;
    private final int version;

    private DataContract(Map<String, String> aliasToCanonical,
                         Map<String, String> canonicalToLabel,
                         List<String> canonicals,
                         String source,
                         int version) {
        this.aliasToCanonical = aliasToCanonical;
        this.canonicalToLabel = canonicalToLabel;
        // Only the list is wrapped; the two maps never leave this class, so callers cannot change
        // them either.
        this.canonicals = Collections.unmodifiableList(canonicals);
        this.source = source;
        this.version = version;
    }

    /** 内置的兜底契约，assets 中的契约不可用时使用。 */
    private static DataContract builtin() {
        Map<String, String> aliases = builtinAlias();
        Map<String, String> labels = builtinLabels();
        List<String> canon = new ArrayList<>();
        canon.add("none");
        canon.add("daily");
        canon.add("weekly");
        canon.add("monthly");
        canon.add("yearly");
        return new DataContract(aliases, labels, canon, SOURCE_BUILTIN, 1);
    }

    private static Map<String, String> builtinAlias() {
        Map<String, String> m = new HashMap<>();
        // Each canonical is listed as its own first alias, because put() does not add it
        // automatically.
        put(m, "none", "none", "none_repeat", "once", "never", "一次", "一次性", "不重复");
        put(m, "daily", "daily", "day", "每天", "每日", "日");
        put(m, "weekly", "weekly", "week", "每周", "每星期", "周");
        put(m, "monthly", "monthly", "month", "每月", "月");
        put(m, "yearly", "yearly", "year", "每年", "年度", "年");
        return m;
    }

    private static Map<String, String> builtinLabels() {
        Map<String, String> m = new HashMap<>();
        m.put("none", "一次");
        m.put("daily", "每天");
        m.put("weekly", "每周");
        m.put("monthly", "每月");
        m.put("yearly", "每年");
        return m;
    }

    /**
     * The fast path reads the volatile field once into a local. The slow path checks again under
     * the lock, so concurrent first callers trigger only one load.
     */
    public static DataContract get() {
        DataContract local = sInstance;
        if (local != null) return local;
        synchronized (DataContract.class) {
            if (sInstance == null) {
                sInstance = load();
            }
            return sInstance;
        }
    }

    private static DataContract load() {
        // A call made before ZalretoApp.onCreate caches the built-in contract in sInstance, so the
        // asset is not read until reset() is called.
        Context ctx = ZalretoApp.appContext;
        if (ctx == null) {
            android.util.Log.w(TAG, "ApplicationContext 尚未就绪，回落到内置契约");
            return builtin();
        }
        try {
            String raw = readAsset(ctx.getAssets(), ASSET_NAME);
            // A file holding only whitespace counts as missing. AssetManager.open throws for an
            // absent file, and the catch below handles that case.
            if (raw == null || raw.trim().length() == 0) {
                android.util.Log.w(TAG, "assets 中未找到契约文件：" + ASSET_NAME + "，回落到内置契约");
                return builtin();
            }
            return parse(raw);
        } catch (Exception e) {
            android.util.Log.w(TAG, "解析契约文件失败：" + ASSET_NAME + "，回落到内置契约", e);
            return builtin();
        }
    }

    private static DataContract parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // A missing or non-numeric dataContractVersion becomes 1.
        int version = root.optInt("dataContractVersion", 1);
        JSONArray values = null;
        JSONObject repeat = root.optJSONObject("repeat");
        if (repeat != null) values = repeat.optJSONArray("values");
        if (values == null || values.length() == 0) {
            throw new IllegalStateException("契约缺少 repeat.values");
        }

        Map<String, String> aliases = new HashMap<>();
        Map<String, String> labels = new HashMap<>();
        List<String> canon = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject entry = values.optJSONObject(i);
            if (entry == null) continue;
            // Entries that are not objects, or that have no canonical, are skipped silently.
            String key = entry.optString("canonical", "").trim().toLowerCase(Locale.ROOT);
            if (key.isEmpty()) continue;
            // The label defaults to the key. It is stored untrimmed for display but also
            // registered trimmed and lowercased as an alias.
            String label = entry.optString("label", key);
            canon.add(key);
            labels.put(key, label);
            aliases.put(key, key);
            String labelKey = label.trim().toLowerCase(Locale.ROOT);
            if (!labelKey.isEmpty()) aliases.put(labelKey, key);
            JSONArray aliasList = entry.optJSONArray("aliases");
            if (aliasList != null) {
                for (int j = 0; j < aliasList.length(); j++) {
                    String alias = aliasList.optString(j, "").trim().toLowerCase(Locale.ROOT);
                    if (!alias.isEmpty()) aliases.put(alias, key);
                }
            }
        }
        // "none" is mandatory because normalize and label fall back to it for unknown input.
        if (!canon.contains("none")) {
            throw new IllegalStateException("契约 repeat 值域缺少 none");
        }
        return new DataContract(aliases, labels, canon, SOURCE_ASSETS, version);
    }

    /** 将输入（canonical、别名或文案）规范化为 canonical 值，无法识别时回退为 "none"。 */
    public String normalize(String input) {
        // Example: " Weekly " becomes "weekly" and maps to "weekly"; "每两周" has no entry and gives
        // "none"; null gives "none".
        if (input == null) return "none";
        String key = input.trim().toLowerCase(Locale.ROOT);
        String canonical = aliasToCanonical.get(key);
        return canonical != null ? canonical : "none";
    }

    /** 返回展示用文案。未知值回退到 none 的文案，缺省为 "一次"。 */
    public String label(String canonicalOrAlias) {
        String canonical = normalize(canonicalOrAlias);
        String label = canonicalToLabel.get(canonical);
        // Fallback order: the canonical's label, then the label for "none", then the literal "一次".
        return label != null ? label : canonicalToLabel.get("none") != null ? canonicalToLabel.get("none") : "一次";
    }

    /** 规范化后的值是否为重复值（非 none）。 */
    public boolean isRecurring(String rawRepeat) {
        // null and unrecognised input both normalise to "none", so they count as not recurring.
        return !"none".equals(normalize(rawRepeat));
    }

    public List<String> canonicals() {
        return canonicals;
    }

    public String source() {
        return source;
    }

    public int version() {
        return version;
    }

    private static void put(Map<String, String> map, String canonical, String... aliases) {
        for (String alias : aliases) {
            // Only the alias is lowercased; the canonical value is stored exactly as passed.
            map.put(alias.toLowerCase(Locale.ROOT), canonical);
        }
    }

    private static String readAsset(AssetManager assets, String name) throws IOException {
        // try-with-resources closes the reader and the stream even if reading fails. Lines are
        // decoded as UTF-8 and rejoined with '\n', so the result always ends in a newline when it
        // is non-empty.
        try (InputStream in = assets.open(name);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        }
    }

    /** 清除缓存的单例，下次调用 get() 会重新加载。 */
    public static void reset() {
        synchronized (DataContract.class) {
            // Callers that already hold the old instance keep using it; only later get() calls
            // reload.
            sInstance = null;
        }
    }
}
