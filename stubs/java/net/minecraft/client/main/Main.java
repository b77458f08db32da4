// Stand-in for Minecraft's client main: loads the mods the way Fabric's loader does, then takes
// the player's input as commands from standard input, one a line.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;

public class Main {
    private static final Minecraft mc = Minecraft.getInstance();
    /** The mods' Mod Menu entrypoints, for "config". */
    private static final List<ModMenuApi> menus = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        String name = "Player";
        UUID uuid = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--username")) name = args[i + 1];
            if (args[i].equals("--uuid")) uuid = UUID.fromString(args[i + 1]);
        }
        if (uuid == null) uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        mc.user = new User(name, uuid);
        load();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
            try {
                command(line);
            } catch (Exception e) {
                System.out.println(line + ": " + e);
            }
        }
        System.exit(0);
    }

    /** Reads every fabric.mod.json: runs the client entrypoints and keeps the Mod Menu ones. */
    public static void load() throws Exception {
        menus.clear();
        for (URL file : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject entrypoints;
            try (var reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
            }
            // Fabric's loader accepts a mod with no entrypoints of a kind, and entries given as
            // objects or class::member references. This stub needs both "client" and "modmenu"
            // arrays of plain class names, and a missing array throws.
            for (JsonElement entry : entrypoints.getAsJsonArray("client"))
                ((ClientModInitializer) instance(entry)).onInitializeClient();
            for (JsonElement entry : entrypoints.getAsJsonArray("modmenu"))
                menus.add((ModMenuApi) instance(entry));
        }
    }

    private static Object instance(JsonElement entry) throws Exception {
        return Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance();
    }

    /** Runs one command, then the client thread's queued tasks. */
    public static void command(String line) throws Exception {
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] numbers = rest.split(" ");
        Screen screen = mc.screen;
        switch (words[0]) {
            case "config" -> mc.setScreen(menus.getFirst().getModConfigScreenFactory().create(screen));
            case "join" -> mc.player = new AbstractClientPlayer(new GameProfile(mc.getUser().getProfileId(), mc.getUser().getName()));
            case "leave" -> mc.player = null;
            case "click" -> screen.mouseClicked(Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]));
            case "drag" -> screen.mouseDragged(Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]));
            case "scroll" -> screen.mouseScrolled(Double.parseDouble(rest));
            case "type" -> rest.chars().forEach(character -> screen.charTyped((char) character));
            case "key" -> {
                if (!numbers[0].equals("backspace")) throw new IllegalArgumentException("unknown key " + numbers[0]);
                for (int i = numbers.length > 1 ? Integer.parseInt(numbers[1]) : 1; i > 0; i--) screen.backspace();
            }
            case "show" -> show(screen);
            case "shot" -> {
                GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
                graphics.fill(0, 0, 640, 360, 0xFF000000);
                screen.render(graphics, 0, 0, 0);
                graphics.image.writeToFile(Path.of(rest));
            }
            case "wait" -> {
                for (long end = System.currentTimeMillis() + Long.parseLong(rest); System.currentTimeMillis() < end; ) {
                    mc.runTasks();
                    Thread.sleep(10);
                }
            }
            default -> throw new IllegalArgumentException("unknown command");
        }
        mc.runTasks();
    }

    private static void show(Screen screen) {
        if (screen == null) {
            System.out.println("no screen");
            return;
        }
        System.out.println(screen.getClass().getSimpleName());
        for (AbstractWidget widget : screen.children()) {
            Class<?> type = widget.getClass();
            while (type.isAnonymousClass()) type = type.getSuperclass();
            String text = widget instanceof EditBox box ? box.getValue() : widget.getMessage().getString();
            System.out.println("  " + type.getSimpleName() + " " + widget.getX() + " " + widget.getY() + " "
                    + widget.getWidth() + " " + widget.getHeight() + " \"" + text + "\"" + (widget.isFocused() ? " focused" : ""));
        }
    }
}
