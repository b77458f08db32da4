/*
 * Lets the player repaint an existing cape pixel by pixel and upload the result. createWidgets
 * copies the cape's image into a working NativeImage and shows it on a zoomed BoardWidget. Draw
 * callbacks write strokes into that copy and refresh a DynamicTexture for the player preview. The
 * brush colour comes from four ARGB sliders and a hex box, which share AtomicInteger channels and
 * update each other. Save encodes the copy as PNG and posts it with the name and elytra flag on a
 * virtual thread, closing the screen only on a 200 reply. onClose then frees the texture, the copy
 * and the preview id.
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

public class EditCapeScreen extends BetterScreen {
    private static final Minecraft mc = Minecraft.getInstance();

    /**
     * Shared by every instance of this screen; each save runs as its own virtual thread, so the
     * blocking send never stalls rendering.
     */
    private static final HttpClient client = HttpClient.newHttpClient();
    private static final ExecutorService fetcher = Executors.newVirtualThreadPerTaskExecutor();

    private final Screen parent;
    private final Cape cape;

    /**
     * Created on the first preview() call with that call's size and kept across widget rebuilds;
     * registered under previewId and closed in onClose.
     */
    private DynamicTexture texture;
    // The working copy, kept until the screen closes so a refused save can be drawn on and saved
    // again.
    private NativeImage copy;

    public EditCapeScreen(Screen parent, Cape cape) {
        this.parent = parent;
        this.cape = cape;
    }

    /**
     * Returns 0, a fully transparent colour, until createWidgets points it at the board, so no
     * swatch shows before then.
     */
    private Supplier<Integer> colorSupply = () -> 0;

    @Override
    protected int getScrollSpeed() {
        return 30;
    }

    @Override
    public void render(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Translucent backdrop behind the preview, so drawn before the widgets. It covers the same
        // 70x80 rectangle as the PlayerWithCapeWidget below.
        graphics.fill(10, height - 140, 80, height - 60, 0x80000000);
        // Widgets are drawn over the backdrop, and the swatch after them so nothing covers it.
        super.render(graphics, mouseX, mouseY, partialTick);
        // Swatch of the current brush colour, 87 by 10 pixels, just above the slider column.
        graphics.fill(10, 40, 97, 50, colorSupply.get());
    }

    /**
     * The preview widget is built with this id and preview() registers the live texture under it;
     * onClose releases it.
     */
    private static final Identifier previewId = Identifier.fromNamespaceAndPath("capey", "preview");

    @Override
    protected void createWidgets(Font font) {
        var cw = widget(new PlayerWithCapeWidget(
                10, height - 140, 70, 80, Cape.emptySkin(previewId)
        ), "preview", true);
        cw.offset(0.85F);
        // Calls the static FakePlayer.elytra(), which is separate from the cape's own elytra flag
        // carried by the bottom toggle and the save request.
        widget(Button.builder(Component.translatable("capey.config.main.elytra"), button -> PlayerWithCapeWidget.FakePlayer.elytra())
                .bounds(10, 10, 80, 20)
                .build(), "elytra", true);

        // The red warning is added only when FakePlayer.ely() is empty; its width is capped at the
        // screen width minus 200.
        if (PlayerWithCapeWidget.FakePlayer.ely().isEmpty()) {
            Component level = Component.translatable("capey.config.main.level")
                    .withColor(0xFF0000);

            int w = Math.min(font.width(level), this.width - 200);
            // Centring: a 300-pixel label on a 600-pixel-wide screen keeps w = 300, so levelX =
            // 300 - 150 = 150.
            int levelX = this.width / 2 - w / 2;

            widget(new StringWidget(
                    levelX, 10 + font.lineHeight,
                    w, font.lineHeight, level, font
            ), null, true);
        }

        try {
            int imageWidth = cape.getImage().getWidth();
            int imageHeight = cape.getImage().getHeight();

            // A rebuild (a resize) replaces the copy, so the earlier one is closed here.
            if (copy != null) copy.close();
            // A separate image of the same size, filled pixel by pixel, so strokes never touch
            // cape.getImage() and only this copy is uploaded.
            NativeImage image = copy = new NativeImage(imageWidth, imageHeight, false);
            for (int y = 0; y < imageHeight; y++) for (int x = 0; x < imageWidth; x++)
                image.setPixel(x, y, cape.getImage().getPixel(x, y));
            // Each texture pixel is drawn 4 screen pixels wide, so subtracting half of imageWidth
            // * 4 centres the board; a 64-wide image spans 256 pixels from width / 2 - 128.
            BoardWidget board = widget(new BoardWidget(
                    width / 2 - imageWidth * 4 / 2, 60, imageWidth, imageHeight
            ) {
                // Outlines the individual faces of the cape texture
                @Override
                protected void renderBoard(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                    super.renderBoard(graphics, mouseX, mouseY, partialTick);
                    // These locals shadow the screen's width and height. For a 64 by 32 texture
                    // they are 10 and 16 texture pixels; since w and h are divided before
                    // multiplying, any w from 64 to 127 still gives 10. Each outline below is four
                    // 1-pixel fills in 4-pixel units.
                    int width = w / 64 * 10;
                    int height = h / 32 * 16;
                    // Strip at texture x 1 to width, row 0: with width 10 the green outline runs
                    // from getX() + 4 to getX() + 44 and is 4 pixels tall.
                    graphics.fill(getX() + 4 + 1, getY(), getX() + 4 * (width + 1) - 1, getY() + 1, 0xFF00FF00);
                    graphics.fill(getX() + 4, getY(), getX() + 4 + 1, getY() + 4, 0xFF00FF00);
                    graphics.fill(getX() + 4 + 1, getY() + 4 - 1, getX() + 4 * (width + 1) - 1, getY() + 4, 0xFF00FF00);
                    graphics.fill(getX() + 4 * (width + 1) - 1, getY(), getX() + 4 * (width + 1), getY() + 4, 0xFF00FF00);

                    // The next strip of width texture pixels, right of the green one.
                    graphics.fill(getX() + 4 * (width + 1) + 1, getY(), getX() + 4 * (width * 2 + 1) - 1, getY() + 1, 0xFF0000FF);
                    graphics.fill(getX() + 4 * (width + 1), getY(), getX() + 4 * (width + 1) + 1, getY() + 4, 0xFF0000FF);
                    graphics.fill(getX() + 4 * (width + 1) + 1, getY() + 4 - 1, getX() + 4 * (width * 2 + 1) - 1, getY() + 4, 0xFF0000FF);
                    graphics.fill(getX() + 4 * (width * 2 + 1) - 1, getY(), getX() + 4 * (width * 2 + 1), getY() + 4, 0xFF0000FF);

                    // One texture pixel wide, from row 1 down height rows, at the left edge.
                    graphics.fill(getX(), getY() + 4, getX() + 4, getY() + 4 + 1, 0xFFFF0000);
                    graphics.fill(getX(), getY() + 4 + 1, getX() + 1, getY() + 4 * (height + 1) - 1, 0xFFFF0000);
                    graphics.fill(getX(), getY() + 4 * (height + 1) - 1, getX() + 4, getY() + 4 * (height + 1), 0xFFFF0000);
                    graphics.fill(getX() + 4 - 1, getY() + 4 + 1, getX() + 4, getY() + 4 * (height + 1) - 1, 0xFFFF0000);

                    // The large area under the green strip, width by height texture pixels.
                    graphics.fill(getX() + 4, getY() + 4, getX() + 4 * (width + 1), getY() + 4 + 1, 0xFFFFFF00);
                    graphics.fill(getX() + 4, getY() + 4 + 1, getX() + 4 + 1, getY() + 4 * (height + 1) - 1, 0xFFFFFF00);
                    graphics.fill(getX() + 4, getY() + 4 * (height + 1) - 1, getX() + 4 * (width + 1), getY() + 4 * (height + 1), 0xFFFFFF00);
                    graphics.fill(getX() + 4 * (width + 1) - 1, getY() + 4 + 1, getX() + 4 * (width + 1), getY() + 4 * (height + 1) - 1, 0xFFFFFF00);

                    // One texture pixel wide, right of the yellow area.
                    graphics.fill(getX() + 4 * (width + 1), getY() + 4, getX() + 4 * (width + 2), getY() + 4 + 1, 0xFFFF00FF);
                    graphics.fill(getX() + 4 * (width + 1), getY() + 4 + 1, getX() + 4 * (width + 1) + 1, getY() + 4 * (height + 1) - 1, 0xFFFF00FF);
                    graphics.fill(getX() + 4 * (width + 1), getY() + 4 * (height + 1) - 1, getX() + 4 * (width + 2), getY() + 4 * (height + 1), 0xFFFF00FF);
                    graphics.fill(getX() + 4 * (width + 2) - 1, getY() + 4 + 1, getX() + 4 * (width + 2), getY() + 4 * (height + 1) - 1, 0xFFFF00FF);

                    // Width by height area right of the magenta column.
                    graphics.fill(getX() + 4 * (width + 2), getY() + 4, getX() + 4 * (width * 2 + 2), getY() + 4 + 1, 0xFF00FFFF);
                    graphics.fill(getX() + 4 * (width + 2), getY() + 4 + 1, getX() + 4 * (width + 2) + 1, getY() + 4 * (height + 1) - 1, 0xFF00FFFF);
                    graphics.fill(getX() + 4 * (width + 2), getY() + 4 * (height + 1) - 1, getX() + 4 * (width * 2 + 2), getY() + 4 * (height + 1), 0xFF00FFFF);
                    graphics.fill(getX() + 4 * (width * 2 + 2) - 1, getY() + 4 + 1, getX() + 4 * (width * 2 + 2), getY() + 4 * (height + 1) - 1, 0xFF00FFFF);
                }
            }, "board", true);
            // Seeds the board with the copy's pixels; both are addressed by the same row-major
            // index.
            board.setPixels(image.getPixels());
            // A stroke reports a row-major index: in a 64-wide image pixel 70 is x = 70 % 64 = 6,
            // y = 70 / 64 = 1, and the brush colour at that moment is written there.
            board.onDraw(pixel -> image.setPixel(pixel % imageWidth, pixel / imageWidth, board.color()));
            this.colorSupply = board::color;

            Component hashComponent = Component.literal("#");
            // The hex row sits ten line heights below y 40, under the four sliders; the "#" label
            // is 2 pixels lower than the box.
            widget(new StringWidget(10, 42 + font.lineHeight * 10, font.width(hashComponent), font.lineHeight, hashComponent, font));
            EditBox hex = widget(new EditBox(font, 10 + 2 + font.width(hashComponent), 40 + font.lineHeight * 10, 80, font.lineHeight + 2, Component.empty()));

            // Set before the responder is attached, so it does not feed back into the channels; it
            // matches the channel start values below.
            hex.setValue("ffffff");

            // All four channels start at 255, opaque white like the hex text. Sliders write them,
            // the hex responder overwrites them, and each slider reads its own back when
            // re-synced.
            AtomicInteger alpha = new AtomicInteger(0xff);
            AtomicInteger red = new AtomicInteger(0xff);
            AtomicInteger green = new AtomicInteger(0xff);
            AtomicInteger blue = new AtomicInteger(0xff);

            List<Slider> sliders = new ArrayList<>();

            int index = -1;
            // Slider rows sit 2, 4, 6 and 8 line heights below y 40; with a 9-pixel font that is y
            // 58, 76, 94 and 112. The index also picks the label letter.
            for (AtomicInteger channel : List.of(alpha, red, green, blue)) {
                index++;
                Component labelComponent = Component.literal("ARGB".substring(index, index + 1));
                widget(new StringWidget(10, 40 + font.lineHeight * 2 * (index + 1) + 2, font.width(labelComponent), font.lineHeight, labelComponent, font));
                sliders.add(widget(new Slider(
                        10 + 2 + font.width(labelComponent), 40 + font.lineHeight * 2 * (index + 1),
                        80, font.lineHeight + 2, Component.literal(String.valueOf(channel.get())),
                        channel.get() / 255d, channel
                ) {
                    @Override
                    protected void updateMessage() {
                        // Shows the channel value, not the slider's 0 to 1 fraction.
                        this.setMessage(Component.literal(String.valueOf(channel.get())));
                    }

                    @Override
                    protected void applyValue() {
                        // Truncates: a slider at 0.5 gives 127, at 1.0 gives 255.
                        channel.set((int) (this.value * 255));

                        int clampedA = Math.clamp(alpha.get(), 0, 255);
                        int clampedR = Math.clamp(red.get(), 0, 255);
                        int clampedG = Math.clamp(green.get(), 0, 255);
                        int clampedB = Math.clamp(blue.get(), 0, 255);

                        // Packs the channels: A 255, R 16, G 32, B 48 becomes 0xFF102030.
                        board.color((clampedA << 24) | (clampedR << 16) | (clampedG << 8) | clampedB);

                        // While the user types in the hex box its text is left alone, so slider
                        // updates caused by that typing do not overwrite it.
                        if (!hex.isFocused()) {
                            // Opaque colours show six digits, so 0xFF102030 gives 102030; any
                            // other alpha shows all eight, as in 80102030.
                            hex.setValue(alpha.get() == 255 ? String.format("%06x", board.color() & 0x00FFFFFF) : String.format("%08x", board.color()));
                        }
                    }
                }));
            }

            hex.setResponder(text -> {
                // Only typing reacts; the sliders set this text only while the box is unfocused,
                // so the two cannot loop.
                if (!hex.isFocused()) return;

                int argb;
                try {
                    // Parsing as a long lets eight-digit values above 7fffffff through, and the
                    // cast keeps the low 32 bits, so ff102030 becomes 0xFF102030. Empty, non-hex
                    // or over-long text is ignored.
                    argb = (int) Long.parseLong(text, 16);
                } catch (NumberFormatException ignored) {
                    return;
                }

                int a = (argb >> 24) & 0xFF;

                // Six-digit text has no alpha byte, so alpha reads 0 and is taken as opaque:
                // 102030 gives alpha 255. An explicit 00102030 keeps alpha 0, and other lengths
                // keep whatever the top byte holds.
                alpha.set(a == 0 && text.length() == 6 ? 255 : a);
                red.set((argb >> 16) & 0xFF);
                green.set((argb >> 8) & 0xFF);
                blue.set(argb & 0xFF);

                // Moves each slider to its own channel's new value through the public setValue in
                // Slider.
                sliders.forEach(slider -> slider.setValue(slider.integer().get() / 255d));
            });

            // Fills the preview texture once, before any stroke.
            preview(board, imageWidth, imageHeight);
            // After a stroke the whole board is copied into the preview texture again.
            board.onDraw(pixel -> preview(board, imageWidth, imageHeight));

            // Starts with the cape's name; its text is read only when the save request is built on
            // the fetcher thread.
            EditBox name = widget(new EditBox(font, width - 90, height - 60, 80, 20, Component.empty()));
            name.setValue(cape.getName());

            // Starts from the cape's current setting; flipping it sends nothing until save.
            AtomicBoolean elytra = new AtomicBoolean(cape.changesElytra());

            widget(Button.builder(Component.translatable("capey.config.edit.save"), button -> {
                try {
                    // NativeImage writes only to a path, so the PNG goes through a temp file that
                    // is deleted once read. The copy stays open until onClose.
                    Path temp = Files.createTempFile("capey", ".png");
                    image.writeToFile(temp);

                    byte[] png = Files.readAllBytes(temp);
                    Files.deleteIfExists(temp);

                    // The PNG bytes are already in memory here, so only the name box, the elytra
                    // flag and the token are read later.
                    fetcher.submit(() -> {
                        try {
                            // Uses the in-world player's UUID, otherwise the logged-in profile's;
                            // the token stored under that id string becomes the Authorization
                            // header, or an empty string if there is none.
                            String nowUUID = mc.player != null ? mc.player.getUUID().toString() : mc.getUser().getProfileId().toString();
                            HttpRequest request = HttpRequest.newBuilder()
                                    .uri(new URI("https://api.mod-backend.example/v1/cape/" + cape.getUUID()))
                                    .POST(HttpRequest.BodyPublishers.ofByteArray(png))
                                    .header("Authorization", Capey.tokens.get().has(nowUUID)
                                            ? Capey.tokens.get().get(nowUUID).getAsString() : "")
                                    .header("Content-Type", "image/png")
                                    .header("X-Cape-Name", name.getValue())
                                    .header("X-Cape-Change-Elytra", elytra.toString())
                                    .build();

                            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                            // A refused save only prints the status and body; the screen stays
                            // open with the edits.
                            if (response.statusCode() != 200) {
                                System.out.println(response.statusCode());
                                System.out.println(response.body());
                            } else {
                                // Closing releases textures and switches screens, so it is handed
                                // to the client thread.
                                mc.execute(this::onClose);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    // Failures writing or reading the temp file surface as an unchecked exception
                    // from the button press.
                    throw new RuntimeException(e);
                }
            }).bounds(width - 90, this.height - 30, 80, 20).build(), "save", true);

            // Label shows the flag's current value and is rebuilt on each press.
            widget(Button.builder(
                    Component.translatable("capey.config.create.elytra", elytra.toString()), button -> {
                        elytra.set(!elytra.get());
                        button.setMessage(Component.translatable("capey.config.create.elytra", elytra.toString()));
                    }
            ).bounds(width - 300, this.height - 30, 200, 20).build());
        } catch (Exception e) {
            // Any failure while building the editor, such as reading the cape image, is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Slider tied to one AtomicInteger channel shared with the other sliders and the hex box; each
     * use supplies updateMessage and applyValue.
     */
    abstract static class Slider extends AbstractSliderButton {
        private final AtomicInteger integer;

        public Slider(int x, int y, int width, int height, Component message, double initialValue, AtomicInteger integer) {
            super(x, y, width, height, message, initialValue);
            this.integer = integer;
        }

        /**
         * Redeclared public so the hex responder, outside the slider hierarchy, can move it.
         */
        @SuppressWarnings("S1185")
        @Override
        public void setValue(double value) {
            super.setValue(value);
        }

        public AtomicInteger integer() {
            return integer;
        }
    }

    /**
     * Copies the board, read by row-major index, into the preview texture and uploads it. The
     * texture is made and registered only on the first call, so its size is fixed by that call.
     */
    private void preview(BoardWidget board, int previewWidth, int previewHeight) {
        if (texture == null) {
            texture = new DynamicTexture(() -> "capey:preview", previewWidth, previewHeight, false);
            mc.getTextureManager().register(previewId, texture);
        }
        NativeImage img = texture.getPixels();
        for (int y = 0; y < previewHeight; y++) for (int x = 0; x < previewWidth; x++)
            img.setPixel(x, y, board.getColor(y * previewWidth + x));
        // Without the upload the new pixels stay in memory and the preview keeps showing the old
        // texture.
        texture.upload();
    }

    @Override
    public void onClose() {
        // Closes the texture and releases the id, so the next instance of this screen registers a
        // fresh texture. The working copy is closed with it.
        if (texture != null) texture.close();
        if (copy != null) copy.close();
        mc.getTextureManager().release(previewId);
        // Returns to the screen that opened the editor.
        VScreen.setScreen(parent);
    }
}
