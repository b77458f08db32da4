// Stand-in for Minecraft's text component: literal or translated from assets/<namespace>/lang/en_us.json.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Component {
    private static final Map<String, JsonObject> languages = new ConcurrentHashMap<>();

    private final String text;
    private final Object[] args;
    private final boolean translate;

    private Component(String text, Object[] args, boolean translate) {
        this.text = text;
        this.args = args;
        this.translate = translate;
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args, true);
    }

    public static Component literal(String text) {
        return new Component(text, new Object[0], false);
    }

    public static Component empty() {
        return literal("");
    }

    /** The stand-in draws no text, so the colour is not kept. */
    public Component withColor(int color) {
        return this;
    }

    public String getString() {
        if (!translate) return text;
        // Minecraft merges every namespace's lang file, but this stub reads only the file named by
        // the key's first dot-separated part, so other keys show raw.
        JsonObject lang = languages.computeIfAbsent(text.split("\\.")[0], Component::language);
        return lang.has(text) ? String.format(lang.get(text).getAsString(), args) : text;
    }

    private static JsonObject language(String namespace) {
        try (InputStream in = Component.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            return in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }
}
