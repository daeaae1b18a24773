/*
 * Drives the player's window through TestFX. A local web server process on port 8089 is started
 * once before all tests and destroyed after them, and before each test a fresh Stage is built by
 * LorriRexV2.start. Tests find controls by their ids and read the WebEngine and Text nodes through
 * helpers that run on the FX thread. Waits poll a condition on the FX thread for up to 20 seconds,
 * so the page loads and title updates can finish. One test starts a second JVM running the nested
 * Fechar class to check that closing the window ends the process.
 */
package lorrirex.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.geometry.Point2D;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.framework.junit5.ApplicationTest;
import org.testfx.util.WaitForAsyncUtils;

/** One test a job of the player, started through LorriRexV2.start against the stand-in in stubs/. */
public class LorriRexV2Test extends ApplicationTest {

    /**
     * The launcher of the JVM running the tests, so child processes use the same runtime.
     */
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    static Process sites;
    Stage janela;

    @BeforeAll
    static void iniciarSites() throws Exception {
        // The single-file source launcher compiles and runs the server. The port is then polled up
        // to 300 times at 100 ms, about 30 seconds, and the first connection that opens returns.
        // If none opens, the loop ends quietly and later tests fail instead.
        sites = new ProcessBuilder(JAVA, "stubs/SitesLocais.java").start();
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("localhost", 8089)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void pararSites() {
        sites.destroy();
    }

    @Override
    public void init() {
        // The window opens at the screen's centre; the mouse waits in a corner, off it.
        moveTo(new Point2D(0, 0));
    }

    @Override
    public void start(Stage stage) throws Exception {
        // TestFX's own stage is shown already, and initStyle throws on it.
        janela = new Stage();
        new LorriRexV2().start(janela);
    }

    /**
     * Looked up on each call, since each test builds a new window with its own WebView.
     */
    WebEngine engine() {
        return lookup("#web").queryAs(WebView.class).getEngine();
    }

    String opa() {
        return lookup("#opa").queryAs(Text.class).getText();
    }

    <T> T naFx(Callable<T> ação) throws Exception {
        // asyncFx runs the callable on the FX thread, and get() blocks the test thread until it
        // returns, so callers get the value synchronously.
        return WaitForAsyncUtils.asyncFx(ação).get();
    }

    void esperar(Callable<Boolean> condição) throws Exception {
        // The condition is checked again on the FX thread until it returns true; after 20 seconds
        // waitFor throws a TimeoutException, which fails the test.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> naFx(condição));
    }

    @Test
    void abreJanelaTransparenteSempreNoTopo() {
        assertTrue(janela.isShowing());
        assertEquals(StageStyle.TRANSPARENT, janela.getStyle());
        assertEquals(Color.TRANSPARENT, janela.getScene().getFill());
        assertTrue(janela.isAlwaysOnTop());
        assertEquals(0.8, janela.getOpacity());
        assertTrue(lookup("#web").tryQuery().isPresent());
    }

    @Test
    void arrastarMoveAJanela() {
        double x = janela.getX(), y = janela.getY();
        // The drag starts 4 px inside the window's top-left corner, so it grabs the window itself.
        // Moving by (60, 40) must move the window by the same amount, within 1 px.
        drag(new Point2D(x + 4, y + 4), MouseButton.PRIMARY).moveBy(60, 40).drop();
        assertEquals(x + 60, janela.getX(), 1);
        assertEquals(y + 40, janela.getY(), 1);
    }

    @Test
    void opacaSoComORatoPorCima() {
        moveTo("#campo");
        assertEquals(1.0, janela.getOpacity());
        // 40 px past the right edge at the window's top is outside it, so the opacity falls back
        // to 0.8.
        moveTo(new Point2D(janela.getX() + janela.getWidth() + 40, janela.getY()));
        assertEquals(0.8, janela.getOpacity());
    }

    /** Job 4, in a JVM of its own: a non-daemon Timer runs, as tocar_titulo's does, and the window is asked to close. */
    public static class Fechar {
        public static void main(String[] args) {
            // A non-daemon thread keeps this JVM alive, so the process ends within the test's 60
            // seconds only if the close request ends it.
            new Timer().schedule(new TimerTask() {
                public void run() {
                }
            }, 0, 1000);
            // No ApplicationTest runs in this JVM, so the FX toolkit is started here and the
            // runnable runs on the FX thread.
            Platform.startup(() -> {
                try {
                    Stage stage = new Stage();
                    new LorriRexV2().start(stage);
                    stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    @Test
    void fecharTerminaOProcesso() throws Exception {
        // The child gets the tests' class path so it can load LorriRexV2 and this nested class by
        // its binary name, LorriRexV2Test$Fechar.
        Process p = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"), Fechar.class.getName())
                .start();
        // waitFor returns false on timeout, which fails the test, and the exit code must then be
        // 0.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    long timersNovos(Set<Thread> antes) {
        // Counts live threads with java.util.Timer's default "Timer-" name prefix that were not in
        // the snapshot. A cancelled timer's thread ends and drops out of the count.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-") && !antes.contains(t)).count();
    }

    @Test
    void pesquisarTocaOPrimeiroResultado() throws Exception {
        // Snapshot taken first, so timers left by earlier tests are not counted.
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        clickOn("#campo").write("luzes").type(KeyCode.ENTER);
        // "luzes" matches only the catalogue's pop00000001 track, and "estrada" below matches only
        // rock0000001.
        esperar(() -> "http://www.youtube.com/watch?v=pop00000001".equals(engine().getLocation()));
        // A double-click selects the single word in the field, so the new text replaces it.
        doubleClickOn("#campo").write("estrada");
        clickOn("#btn");
        esperar(() -> "http://www.youtube.com/watch?v=rock0000001".equals(engine().getLocation()));
        // The second search's title timer replaces the first one's.
        esperar(() -> timersNovos(antes) == 1);
    }

    @Test
    void mostraOTituloDoQueToca() throws Exception {
        // 51 characters: cut to 33 plus "...", and Vídeo shown as Música.
        clickOn("#campo").write("rimas asfalto").type(KeyCode.ENTER);
        esperar(() -> "Rimas do Asfalto (Música Oficial) ...".equals(opa()));
        // The title follows the WebView to another video; a short one is shown whole.
        interact(() -> engine().load("http://www.youtube.com/watch?v=indie000002"));
        // The English "Video" becomes "Music" as well. At 26 characters the title is shorter than
        // the cut, so it is not shortened.
        esperar(() -> "Ondas Lentas (Lyric Music)".equals(opa()));
    }

    @Test
    void pesquisaSemResultados() {
        clickOn("#campo").write("nada assim existe").type(KeyCode.ENTER);
        // No catalogue title or address contains all three words. The label is read without
        // waiting, so it must already be set once the key has been handled.
        assertEquals("Sem resultados na pesquisa", lookup("#tocando").queryAs(Label.class).getText());
    }

    @Test
    void playlistMostraEEscondeOPainel() {
        Pane tela2 = lookup("#tela2").queryAs(Pane.class);
        clickOn("#playlist");
        assertTrue(tela2.isVisible());
        clickOn("#playlist");
        assertFalse(tela2.isVisible());
    }

    void tocarRock() throws Exception {
        // Opens the panel, opens #plays and picks the item whose text is Rock, then waits for the
        // page load to succeed.
        clickOn("#playlist").clickOn("#plays").clickOn("Rock");
        esperar(() -> engine().getLoadWorker().getState() == Worker.State.SUCCEEDED);
    }

    @Test
    void tocaAPlaylistDoGenero() throws Exception {
        tocarRock();
        assertTrue(engine().getLocation().startsWith("http://youtube-playlist-randomizer.valami.info/playlist3.php"));
        assertTrue(engine().getLocation().contains("PL3485902CC4FB6C67"));
        String página = naFx(() -> (String) engine().executeScript("document.body.textContent"));
        // The server picks one of the playlist's two tracks at random, so either title passes.
        assertTrue(página.contains("Estrada de Ferro") || página.contains("Trovão no Deserto"), página);
        assertFalse(lookup("#tela2").query().isVisible());
        assertEquals("Playlist 'Rock'", opa());
    }

    @Test
    void avançarRecarregaAPlaylist() throws Exception {
        tocarRock();
        // Added after the first load has succeeded, so it counts only the reload that avançar
        // starts.
        AtomicInteger cargas = new AtomicInteger();
        interact(() -> engine().getLoadWorker().stateProperty().addListener((o, antes, agora) -> {
            if (agora == Worker.State.SUCCEEDED) {
                cargas.incrementAndGet();
            }
        }));
        clickOn("#avançar");
        esperar(() -> cargas.get() == 1);
        assertTrue(engine().getLocation().contains("PL3485902CC4FB6C67"));
    }

    @Test
    void pararSaiDoQueToca() throws Exception {
        tocarRock();
        clickOn("#parar");
        // Read without waiting: parar must set "..." while the click is handled.
        assertEquals("...", opa());
        esperar(() -> engine().getLocation().startsWith("http://www.google.com"));
        // After a search the title timer runs: "..." stays, not the stopped title, and the timer
        // outlives the page without a title to show the next video's, setting opa on the FX thread.
        clickOn("#campo").write("luzes").type(KeyCode.ENTER);
        esperar(() -> "Luzes da Cidade (Official Music)".equals(opa()));
        // Listener calls may come from any thread. A change off the FX thread is stored with a
        // prefix, so it fails the final comparison.
        List<String> textos = new CopyOnWriteArrayList<>();
        interact(() -> lookup("#opa").queryAs(Text.class).textProperty().addListener((o, antes, agora) ->
                textos.add(Platform.isFxApplicationThread() ? agora : "fora do FX: " + agora)));
        clickOn("#parar");
        // Leaves time for the title timer to run while the stopped page is shown. Any change it
        // makes would be recorded.
        Thread.sleep(4000);
        interact(() -> engine().load("http://www.youtube.com/watch?v=indie000002"));
        esperar(() -> "Ondas Lentas (Lyric Music)".equals(opa()));
        // Exactly two changes are allowed: "..." from parar, then the next video's title.
        assertEquals(List.of("...", "Ondas Lentas (Lyric Music)"), textos);
    }

    int cor(Image imagem) {
        // The centre pixel's ARGB value identifies which picture is shown.
        return imagem.getPixelReader().getArgb((int) imagem.getWidth() / 2, (int) imagem.getHeight() / 2);
    }

    int cor(String figura) {
        // Loads a picture from the resources next to LorriRexV2.
        return cor(new Image(LorriRexV2.class.getResourceAsStream(figura)));
    }

    @Test
    void figurasMudamComORatoPorCima() {
        String[][] figuras = {{"#parar", "parar"}, {"#avançar", "avançar"}, {"#playlist", "playlist"}};
        for (String[] f : figuras) {
            ImageView vista = lookup(f[0]).queryAs(ImageView.class);
            moveTo(vista);
            assertEquals(cor(f[1] + "2.png"), cor(vista.getImage()), f[1]);
            moveTo("#campo");
            // At rest each button shows name + ".png", except playlist, which shows
            // "playlist1.png". While hovered, each button shows name + "2.png".
            assertEquals(cor(f[1] + (f[1].equals("playlist") ? "1" : "") + ".png"), cor(vista.getImage()), f[1]);
        }
    }
}
