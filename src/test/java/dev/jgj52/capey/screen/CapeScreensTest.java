/*
 * Starts the cape service once for the whole class. Before each test, it gives the game a fresh
 * random user and relaunches it through Main.load, which runs the mod's start-up and so its
 * sign-in. Tests act only through host commands (click, key, type and wait). Helpers find a widget
 * by its text and click just inside its corner, poll until a condition holds, and look capes up by
 * name with a fresh fetch. The service keeps its capes for the whole class, so lookups by name
 * rely on every test using names no other test uses.
 */
package dev.jgj52.capey.screen;

import static org.junit.jupiter.api.Assertions.*;

import capeservice.CapeService;
import com.mojang.authlib.GameProfile;
import dev.jgj52.capey.Capey;
import dev.jgj52.capey.util.Cape;
import dev.jgj52.screenapi.widget.BoardWidget;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the mod as the host does: loaded from fabric.mod.json, input through the host's commands,
 * against the cape service stand-in. Each test plays a new player, so the 5-cape cap is its own.
 */
class CapeScreensTest {
    private static final Minecraft mc = Minecraft.getInstance();
    private static CapeService service;
    private UUID me;

    @BeforeAll
    static void startService() throws Exception {
        service = CapeService.start();
    }

    @AfterAll
    static void stopService() {
        service.stop();
    }

    @BeforeEach
    void startGame() throws Exception {
        me = UUID.randomUUID();
        mc.user = new User("Tester", me);
        // With no player in the world, Capey's factory takes the session-user branch unless a test
        // sets mc.player itself.
        mc.player = null;
        mc.setScreen(null);
        Main.load();
    }

    @Test
    void startSignsInAndConfigOpensTheUsersProfile() throws Exception {
        // Tokens are keyed by the uuid string, the same key Capey stores under.
        assertTrue(Capey.tokens.get().has(me.toString()));
        run("config");
        // player is protected and this test is in the same package, so it can read the profile's
        // id directly.
        assertEquals(me, ((MyProfileScreen) mc.screen).player.id());
    }

    @Test
    void createUploadsTheDrawnCapeAndListsIt() throws Exception {
        run("config");
        click("Create");
        // Red typed into the hex box, cell (2, 2) drawn, named, elytra flag turned off.
        run("click 30 131", "key backspace 6", "type ff0000", "click 200 70", "click 560 301", "key backspace 9", "type Red");
        click("Changes elytra: true");
        // Pixel (x, y) of the 64-wide preview sits at index y * 64 + x, so cell (2, 2) is index
        // 130; 0xFFFF0000 is opaque red.
        assertEquals(0xFFFF0000, mc.getTextureManager().getTexture(Identifier.fromNamespaceAndPath("capey", "preview")).uploaded[2 * 64 + 2]);
        click("Upload");
        // The upload completes after the click, so the test polls until the profile screen is
        // back.
        until(() -> mc.screen instanceof MyProfileScreen);

        Cape cape = find("Red");
        assertEquals(me, cape.getUploader());
        assertFalse(cape.changesElytra());
        assertEquals(0xFFFF0000, cape.getImage().getPixel(2, 2));
        // The neighbouring cell was never drawn, so it stays 0, fully transparent.
        assertEquals(0, cape.getImage().getPixel(3, 2));
        assertNotNull(widget("Red"));
        // The text is matched exactly, so this checks both the count and the cap shown on the
        // profile.
        assertNotNull(widget("Capes used: 1 of 5"));
    }

    @Test
    void editStartsFromTheCapeAndSavesItsNewImageAndName() throws Exception {
        create("Old");
        click("Old");
        click("Edit");
        // create drew only cell (2, 2) white, so a board seeded from the cape has index 130 white
        // and 131 empty.
        BoardWidget board = (BoardWidget) mc.screen.children().stream().filter(BoardWidget.class::isInstance).findFirst().orElseThrow();
        assertEquals(0xFFFFFFFF, board.getColor(2 * 64 + 2));
        assertEquals(0, board.getColor(2 * 64 + 3));

        // The HttpClient refuses the name as a header value, so this save fails; the screen stays
        // and its copy can still be drawn on and saved.
        run("click 204 70", "click 560 301", "key backspace 3", "type New\u2602");
        click("Save");
        // A fixed wait rather than until, because the check is that nothing changes: the edit
        // screen must still be open after the failed save.
        run("wait 300");
        assertInstanceOf(EditCapeScreen.class, mc.screen);
        // Clicks at x 200, 204 and 208 are four screen pixels apart, one cell each, so cells 2, 3
        // and 4 of row 2 end up white. One backspace removes the last character, the one the first
        // save was refused for, leaving New.
        run("click 208 70", "click 560 301", "key backspace 1");
        click("Save");
        until(() -> mc.screen instanceof MyProfileScreen);
        Cape cape = find("New");
        assertEquals(0xFFFFFFFF, cape.getImage().getPixel(2, 2));
        assertEquals(0xFFFFFFFF, cape.getImage().getPixel(3, 2));
        assertEquals(0xFFFFFFFF, cape.getImage().getPixel(4, 2));
        // Saving replaces the cape under its existing id rather than adding one, so the old name
        // no longer appears.
        assertNull(find("Old"));
    }

    @Test
    void deleteRemovesTheCapeClosesTheProfileAndFetchesThePlayerAgain() throws Exception {
        create("Gone");
        click("Gone");
        click("Delete");
        // Waiting on both conditions covers the profile closing and the player's data landing in
        // local after it is fetched again.
        until(() -> mc.screen == null && Capey.local.get().has(me.toString()));
        assertNull(find("Gone"));
        // The player's data lists the ids of that player's uploaded capes under capes; after the
        // only one is deleted, the array is empty.
        assertEquals(0, Capey.local.get().getAsJsonObject(me.toString()).getAsJsonArray("capes").size());
    }

    @Test
    void colourFollowsTheHexBoxAndTheSliders() throws Exception {
        run("config");
        click("Create");
        BoardWidget board = (BoardWidget) mc.screen.children().stream().filter(BoardWidget.class::isInstance).findFirst().orElseThrow();
        EditBox hex = (EditBox) widget("ffffff");

        // click 30 131 focuses the hex box, which starts as ffffff, and six backspaces clear it.
        run("click 30 131", "key backspace 6", "type 12ab34");
        // Six digits give RGB with full alpha; eight give ARGB, as the next case shows.
        assertEquals(0xFF12AB34, board.color());
        run("key backspace 6", "type 8012ab34");
        assertEquals(0x8012AB34, board.color());
        run("type z");
        // Typing z leaves the colour as it was.
        assertEquals(0x8012AB34, board.color());

        // The alpha slider, moved while the hex box is unfocused, rewrites it.
        run("click 18 63");
        // Clicking the slider's left end sets alpha to 0, and the box follows with eight digits.
        // At x 97 alpha is full again, and the box drops back to six.
        assertEquals(0x0012AB34, board.color());
        assertEquals("0012ab34", hex.getValue());
        run("click 97 63");
        assertEquals("12ab34", hex.getValue());
    }

    @Test
    void editAndDeleteNeedASelectedCapeOfTheirOwn() throws Exception {
        create("Mine");
        MyProfileScreen profile = (MyProfileScreen) mc.screen;
        click("Edit");
        click("Delete");
        // With no cape selected, neither button does anything, so the very same screen object
        // stays open.
        assertSame(profile, mc.screen);

        // The player in the world is someone else, holding a token the service would accept, so
        // only the screen's own check keeps the requests from going out.
        UUID other = UUID.randomUUID();
        mc.player = new AbstractClientPlayer(new GameProfile(other, "Other"));
        Capey.tokens.get().add(other.toString(), Capey.tokens.get().get(me.toString()));
        click("Mine");
        click("Edit");
        click("Delete");
        run("wait 300");
        assertSame(profile, mc.screen);
        // The cape still exists, so no delete reached the service.
        assertNotNull(find("Mine"));
    }

    @Test
    void aSixthCapeIsRefusedAndTheCreateScreenStays() throws Exception {
        // Five uploads by one fresh player reach the service's cap exactly.
        for (int i = 0; i < 5; i++) create("Cape" + i);
        click("Create");
        PrintStream out = System.out;
        var printed = new ByteArrayOutputStream();
        // The service's own log line holds method, path and status, so a line that is exactly 403
        // can only come from the client printing a refused status.
        System.setOut(new PrintStream(printed, true));
        try {
            click("Upload");
            run("wait 500");
        } finally {
            // Restored in finally, so a failing click cannot leave output redirected for later
            // tests.
            System.setOut(out);
        }
        assertTrue(printed.toString().lines().anyMatch("403"::equals));
        assertInstanceOf(CreateCapeScreen.class, mc.screen);
        // Counting by uploader on a fresh list shows that nothing past the fifth cape was stored.
        assertEquals(5, Cape.all(true).stream().filter(cape -> me.equals(cape.getUploader())).count());
    }

    /** Uploads a cape with cell (2, 2) white from the Create screen and returns to the profile. */
    private void create(String name) throws Exception {
        // Opens the profile only when it is not already showing, so calls can follow one another.
        if (!(mc.screen instanceof MyProfileScreen)) run("config");
        click("Create");
        // x 200 draws cell (2, 2) in the board's starting white. click 560 301 focuses the name
        // box, and nine backspaces clear it before the name is typed.
        run("click 200 70", "click 560 301", "key backspace 9", "type " + name);
        click("Upload");
        until(() -> mc.screen instanceof MyProfileScreen);
    }

    private static void run(String... commands) throws Exception {
        for (String command : commands) Main.command(command);
    }

    private static AbstractWidget widget(String text) {
        return mc.screen.children().stream()
                .filter(widget -> (widget instanceof EditBox box ? box.getValue() : widget.getMessage().getString()).equals(text))
                .findFirst().orElse(null);
    }

    private static void click(String text) throws Exception {
        AbstractWidget widget = widget(text);
        // Clicking one pixel in from the top-left corner lands inside any widget at least 2 by 2.
        run("click " + (widget.getX() + 1) + " " + (widget.getY() + 1));
    }

    private static Cape find(String name) {
        // Reloads every time, so a cape created or removed a moment ago is seen.
        return Cape.all(true).stream().filter(cape -> cape.getName().equals(name)).findFirst().orElse(null);
    }

    private static void until(BooleanSupplier done) throws Exception {
        // Polls up to 500 times with wait 10 between checks, then asserts, so a condition that
        // stays false fails the test instead of hanging it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) run("wait 10");
        assertTrue(done.getAsBoolean());
    }
}
