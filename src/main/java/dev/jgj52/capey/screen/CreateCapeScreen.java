/*
 * Provides a screen for painting a 64 by 32 cape image on a board widget, previewing it live on a
 * player model, and uploading it as a PNG. The brush colour lives in four channel counters that
 * the ARGB sliders and the hex field both write, with the hex field's focus deciding which side
 * drives the other. Every board draw copies all cells into a dynamic texture registered under the
 * preview id, which the player widget shows. Upload encodes the cells to PNG on the click, posts
 * them from a virtual thread, and closes the screen on the client thread after a 200 reply.
 */
package dev.jgj52.capey.screen;

import com.mojang.blaze3d.platform.NativeImage;

import dev.jgj52.capey.Capey;
import dev.jgj52.capey.util.Cape;
import dev.jgj52.screenapi.screen.BetterScreen;
import dev.jgj52.screenapi.version.VScreen;
import dev.jgj52.screenapi.widget.BoardWidget;
import dev.jgj52.screenapi.widget.PlayerWithCapeWidget;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public class CreateCapeScreen extends BetterScreen {
    private static final Minecraft mc = Minecraft.getInstance();
    private static final HttpClient client = HttpClient.newHttpClient();
    /**
     * One virtual thread per upload, so the HTTP round trip never blocks the render thread.
     */
    private static final ExecutorService fetcher = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Screen restored by onClose.
     */
    private final Screen parent;

    public CreateCapeScreen(Screen parent) {
        this.parent = parent;
    }

    @Override
    protected int getScrollSpeed() {
        return 30;
    }

    /**
     * Returns 0, fully transparent, until createWidgets rebinds it to the board's brush colour.
     */
    private Supplier<Integer> colorSupply = () -> 0;

    @Override
    public void render(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A half-transparent black backdrop behind the preview, so drawn before the widgets.
        graphics.fill(10, height - 140, 80, height - 60, 0x80000000);
        super.render(graphics, mouseX, mouseY, partialTick);
        // Colour swatch, drawn after the widgets so it sits on top of them.
        graphics.fill(10, 40, 97, 50, colorSupply.get());
    }

    /**
     * Shared by the preview skin and the texture registration in preview, so both refer to the
     * same texture.
     */
    private static final Identifier previewId = Identifier.fromNamespaceAndPath("capey", "preview");

    @Override
    protected void createWidgets(Font font) {
        // Placed on the same rectangle as the dark backdrop filled in render.
        var cw = widget(new PlayerWithCapeWidget(10, height - 140, 70, 80, Cape.emptySkin(previewId)), "preview", true);
        cw.offset(0.85f);
        widget(Button.builder(Component.translatable("capey.config.main.elytra"), (button) -> PlayerWithCapeWidget.FakePlayer.elytra())
                .bounds(10, 10, 80, 20).build(), "elytra", true);
        // A red label centred at the top, capped at width minus 200; with width 400 and a 150-wide
        // label it starts at 200 - 75 = 125.
        if (PlayerWithCapeWidget.FakePlayer.ely().isEmpty()) {
            var level = Component.translatable("capey.config.main.level")
                    .withColor(0xFF0000);
            var levelWidth = Math.min(font.width(level), width - 200);
            var labelX = (width / 2) - (levelWidth / 2);
            widget(new StringWidget(labelX, 10 + font.lineHeight, levelWidth, font.lineHeight, level, font), null, true);
        }

        // Canvas size in cells, reused for the board, the preview texture and the uploaded image
        // so all three stay aligned.
        int W = 64;
        int H = 32;

        // Centres a board drawn at 4 screen pixels per cell; with width 400, x is 200 - 128 = 72.
        var board = widget(new BoardWidget(width / 2 - W * 4 / 2, 60, W, H) {
            @Override
            protected void renderBoard(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                super.renderBoard(graphics, mouseX, mouseY, partialTick);

                // Integer division comes first, so a 64 by 32 board gives w = 10 and h = 16.
                int w = this.w / 64 * 10;
                int h = this.h / 32 * 16;

                // Each group of four fills draws a one-pixel frame (top, left, bottom, right)
                // around a block of 4-pixel cells; this green one covers cells 1 to w+1 of row 0,
                // x offsets 4 to 44 when w is 10.
                graphics.fill(getX() + 4 + 1, getY(), getX() + 4 * (w + 1) - 1, getY() + 1, 0xFF00FF00);
                graphics.fill(getX() + 4, getY(), getX() + 4 + 1, getY() + 4, 0xFF00FF00);
                graphics.fill(getX() + 4 + 1, getY() + 4 - 1, getX() + 4 * (w + 1) - 1, getY() + 4, 0xFF00FF00);
                graphics.fill(getX() + 4 * (w + 1) - 1, getY(), getX() + 4 * (w + 1), getY() + 4, 0xFF00FF00);

                // Blue frame over the next w cells of row 0, x offsets 44 to 84.
                graphics.fill(getX() + 4 * (w + 1) + 1, getY(), getX() + 4 * (2 * w + 1) - 1, getY() + 1, 0xFF0000FF);
                graphics.fill(getX() + 4 * (w + 1), getY(), getX() + 4 * (w + 1) + 1, getY() + 4, 0xFF0000FF);
                graphics.fill(getX() + 4 * (w + 1) + 1, getY() + 4 - 1, getX() + 4 * (2 * w + 1) - 1, getY() + 4, 0xFF0000FF);
                graphics.fill(getX() + 4 * (2 * w + 1) - 1, getY(), getX() + 4 * (2 * w + 1), getY() + 4, 0xFF0000FF);

                // Red frame around the single column of cell 0 for rows 1 to h+1, y offsets 4 to
                // 68.
                graphics.fill(getX(), getY() + 4, getX() + 4, getY() + 4 + 1, 0xFFFF0000);
                graphics.fill(getX(), getY() + 4 + 1, getX() + 1, getY() + 4 * (h + 1) - 1, 0xFFFF0000);
                graphics.fill(getX(), getY() + 4 * (h + 1) - 1, getX() + 4, getY() + 4 * (h + 1), 0xFFFF0000);
                graphics.fill(getX() + 4 - 1, getY() + 4 + 1, getX() + 4, getY() + 4 * (h + 1) - 1, 0xFFFF0000);

                // Yellow frame over cells 1 to w+1 in rows 1 to h+1.
                graphics.fill(getX() + 4, getY() + 4, getX() + 4 * (w + 1), getY() + 4 + 1, 0xFFFFFF00);
                graphics.fill(getX() + 4, getY() + 4 + 1, getX() + 4 + 1, getY() + 4 * (h + 1) - 1, 0xFFFFFF00);
                graphics.fill(getX() + 4, getY() + 4 * (h + 1) - 1, getX() + 4 * (w + 1), getY() + 4 * (h + 1), 0xFFFFFF00);
                graphics.fill(getX() + 4 * (w + 1) - 1, getY() + 4 + 1, getX() + 4 * (w + 1), getY() + 4 * (h + 1) - 1, 0xFFFFFF00);

                // Magenta frame around the single column w+1.
                graphics.fill(getX() + 4 * (w + 1), getY() + 4, getX() + 4 * (w + 2), getY() + 4 + 1, 0xFFFF00FF);
                graphics.fill(getX() + 4 * (w + 1), getY() + 4 + 1, getX() + 4 * (w + 1) + 1, getY() + 4 * (h + 1) - 1, 0xFFFF00FF);
                graphics.fill(getX() + 4 * (w + 1), getY() + 4 * (h + 1) - 1, getX() + 4 * (w + 2), getY() + 4 * (h + 1), 0xFFFF00FF);
                graphics.fill(getX() + 4 * (w + 2) - 1, getY() + 4 + 1, getX() + 4 * (w + 2), getY() + 4 * (h + 1) - 1, 0xFFFF00FF);

                // Cyan frame over cells w+2 to 2w+2, so the guides span 22 by 17 cells, 88 by 68
                // pixels.
                graphics.fill(getX() + 4 * (w + 2), getY() + 4, getX() + 4 * (2 * w + 2), getY() + 4 + 1, 0xFF00FFFF);
                graphics.fill(getX() + 4 * (w + 2), getY() + 4 + 1, getX() + 4 * (w + 2) + 1, getY() + 4 * (h + 1) - 1, 0xFF00FFFF);
                graphics.fill(getX() + 4 * (w + 2), getY() + 4 * (h + 1) - 1, getX() + 4 * (2 * w + 2), getY() + 4 * (h + 1), 0xFF00FFFF);
                graphics.fill(getX() + 4 * (2 * w + 2) - 1, getY() + 4 + 1, getX() + 4 * (2 * w + 2), getY() + 4 * (h + 1) - 1, 0xFF00FFFF);
            }
        }, "board", true);

        colorSupply = board::color;

        var hashComponent = Component.literal("#");
        // Placed two line heights below the last slider row, which is at 40 + 8 line heights.
        widget(new StringWidget(10, 42 + font.lineHeight * 10, font.width(hashComponent), font.lineHeight, hashComponent, font));
        var hex = widget(new EditBox(font, 12 + font.width(hashComponent), 40 + font.lineHeight * 10, 80, font.lineHeight + 2, Component.empty()));
        // White, matching the four channels' starting value of 255.
        hex.setValue("ffffff");

        // Atomic holders let the slider callbacks and the hex responder, which are lambdas and
        // inner classes, share and change the channels.
        var alpha = new AtomicInteger(255);
        var red = new AtomicInteger(255);
        var green = new AtomicInteger(255);
        var blue = new AtomicInteger(255);

        var sliders = new ArrayList<Slider>();

        // Starts at -1 and is incremented at the top of the loop, so the first channel gets index
        // 0.
        int channelIndex = -1;
        for (var channel : List.of(alpha, red, green, blue)) {
            channelIndex++;

            // Picks A, R, G or B, in the same order as the list of channels.
            var component = Component.literal("ARGB".substring(channelIndex, channelIndex + 1));
            var labelWidth = font.width(component);
            widget(new StringWidget(10, 40 + font.lineHeight * 2 * (channelIndex + 1) + 2, labelWidth, font.lineHeight, component, font));
            var sliderX = 12 + font.width(component);
            sliders.add(widget(new Slider(sliderX, 40 + font.lineHeight * 2 * (channelIndex + 1), 80, font.lineHeight + 2,
                    Component.literal(String.valueOf(channel.get())), channel.get() / 255d, channel) {
                @Override
                protected void updateMessage() {
                    setMessage(Component.literal(String.valueOf(channel.get())));
                }

                @Override
                protected void applyValue() {
                    // The value is truncated, so 0.5 gives 127.
                    channel.set((int) (value * 255));
                    int A = Math.clamp(alpha.get(), 0, 255);
                    int R = Math.clamp(red.get(), 0, 255);
                    int G = Math.clamp(green.get(), 0, 255);
                    int B = Math.clamp(blue.get(), 0, 255);
                    // Packs the channels as ARGB; A=255, R=255, G=0, B=128 gives 0xFFFF0080.
                    board.color(A << 24 | R << 16 | G << 8 | B);
                    // Skipped while the box is focused so typing isn't overwritten; opaque colours
                    // show six digits, otherwise eight, as in 80ff0080 for alpha 128.
                    if (!hex.isFocused()) hex.setValue(alpha.get() == 255 ? String.format("%06x", board.color() & 0x00FFFFFF) : String.format("%08x", board.color()));
                }
            }));
        }

        hex.setResponder(s -> {
            // Ignores the text set by applyValue while unfocused, which keeps the sliders and the
            // box from updating each other in a loop.
            if (!hex.isFocused()) return;
            int argb;
            try {
                // Parsed as a long because eight digits such as ffffffff overflow an int parse;
                // the cast keeps the low 32 bits. Empty or non-hex text returns and leaves the
                // channels unchanged.
                argb = (int) Long.parseLong(s, 16);
            } catch (NumberFormatException ignored) {
                return;
            }
            int A = (argb >> 24) & 0xFF;
            // Six digits carry no alpha byte, so 00ff00 is taken as opaque green; an explicit
            // 0000ff00 keeps alpha 0.
            alpha.set(A == 0 && s.length() == 6 ? 255 : A);
            red.set((argb >> 16) & 0xFF);
            green.set((argb >> 8) & 0xFF);
            blue.set(argb & 0xFF);
            // The responder sets no board colour itself; the colour changes only through the
            // sliders' callbacks.
            sliders.forEach(slider -> slider.setValue(slider.integer().get() / 255d));
        });

        preview(board, W, H);
        // Refreshes the whole preview after every draw; the pixel argument is not used.
        board.onDraw(pixel -> preview(board, W, H));

        // Read on the upload thread when the request is built, so edits made before the click are
        // sent.
        var name = widget(new EditBox(font, width - 90, height - 60, 80, 20, Component.empty()));
        name.setValue("Cape name");
        var elytra = new AtomicBoolean(true);
        widget(Button.builder(Component.translatable("capey.config.create.upload"), (button) -> {
                    // Board cells are stored row-major, index y * W + x.
                    try (NativeImage image = new NativeImage(W, H, false)) {
                        for (int y = 0; y < H; y++)
                            for (int x = 0; x < W; x++) {
                                image.setPixel(x, y, board.getColor(y * W + x));
                            }
                        // The image is written to a temporary PNG and read back to obtain its
                        // bytes for the request body.
                        Path temp = Files.createTempFile("capey", ".png");
                        image.writeToFile(temp);
                        image.close();
                        byte[] png = Files.readAllBytes(temp);
                        Files.deleteIfExists(temp);
                        fetcher.submit(() -> {
                            try {
                                // Uses the in-world player's UUID, or the signed-in profile's when
                                // no world is loaded, as the key into the stored tokens.
                                String nowUUID = mc.player != null ? mc.player.getUUID().toString() : mc.getUser().getProfileId().toString();
                                var request = HttpRequest.newBuilder()
                                        .uri(new URI("https://api.mod-service.example/v1/cape"))
                                        .POST(HttpRequest.BodyPublishers.ofByteArray(png))
                                        .header("Authorization", Capey.tokens.get().has(nowUUID) ? Capey.tokens.get().get(nowUUID).getAsString() : "")
                                        .header("Content-Type", "image/png")
                                        .header("X-Cape-Name", name.getValue())
                                        .header("X-Cape-Change-Elytra", elytra.toString())
                                        .build();
                                var response = client.send(request, HttpResponse.BodyHandlers.ofString());
                                // On failure the status and body go to standard output and the
                                // screen stays open.
                                if (response.statusCode() != 200) {
                                    System.out.println(response.statusCode());
                                    System.out.println(response.body());
                                } else {
                                    // Run on the client thread because onClose touches the texture
                                    // manager and changes the screen.
                                    mc.execute(this::onClose);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    } catch (Exception e) {
                        // Image encoding and temp file errors surface as unchecked exceptions from
                        // the click handler.
                        throw new RuntimeException(e);
                    }
                })
                .bounds(width - 90, height - 30, 80, 20).build(), "upload", true);

        widget(Button.builder(Component.translatable("capey.config.create.elytra", elytra.toString()), (button) -> {
            elytra.set(!elytra.get());
            button.setMessage(Component.translatable("capey.config.create.elytra", elytra.toString()));
        }).bounds(width - 300, height - 30, 200, 20).build());
    }

    /**
     * Carries its channel counter so the hex responder can read each slider's channel back.
     */
    static abstract class Slider extends AbstractSliderButton {
        private final AtomicInteger integer;

        public Slider(int x, int y, int width, int height, Component message, double initialValue, AtomicInteger integer) {
            super(x, y, width, height, message, initialValue);
            this.integer = integer;
        }

        /**
         * Declared public so the hex responder can move the slider.
         */
        public void setValue(double newValue) {
            super.setValue(newValue);
        }

        public AtomicInteger integer() {
            return integer;
        }
    }

    /**
     * Created on the first preview and closed in onClose.
     */
    private DynamicTexture texture;

    /**
     * Copies all w by h board cells into the texture's pixels and uploads them, so the player
     * widget shows the current drawing.
     */
    private void preview(BoardWidget board, int w, int h) {
        if (texture == null) {
            texture = new DynamicTexture(() -> "capey:preview", w, h, false);
            // The preview widget's skin reads this id.
            mc.getTextureManager().register(previewId, texture);
        }
        NativeImage img = texture.getPixels();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                img.setPixel(x, y, board.getColor(y * w + x));
            }
        texture.upload();
    }

    @Override
    public void onClose() {
        if (texture != null) texture.close();
        // Released even if no texture was ever created, then control returns to the parent screen.
        mc.getTextureManager().release(previewId);
        VScreen.setScreen(parent);
    }
}
