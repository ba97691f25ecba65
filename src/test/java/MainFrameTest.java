/*
 * Drives the window that MainFrame builds through its real Swing controls and checks what a user
 * would see. Each test sets the shared frame field, mostly through start(), then clicks buttons,
 * answers JFileChooser dialogs and reads alert windows with the helpers below. Helpers find
 * components by searching the component tree for a button's text, a label or a text area's parent.
 * Dialogs and alerts appear asynchronously, so choose and closeAlert poll through waitFor with a
 * ten second limit. The @After hook disposes every window, so a chooser or alert left by one test
 * cannot be found by the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the window that main builds, as a user does: buttons clicked, file choosers answered. */
public class MainFrameTest {
    /**
     * Gives each test a fresh root, so the PNGs and output folders created there start empty and
     * the GIF listing counts only what the conversion wrote.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by start() or directly by a test; button, record and closeAlert read it, so it must be
     * set before they are called.
     */
    private MainFrame frame;

    @After
    public void closeWindows() {
        // Window.getWindows also returns choosers and alert frames that a failed assertion left
        // open.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    @Test
    public void startShowsButtonsAndHelpText() throws Exception {
        start();
        for (String text : new String[] {"添加图片", "开始转换", "输出目录", "清除已选图片"}) {
            assertTrue(text, button(text).isShowing());
        }
        // Convert stays disabled until an image has been added, as the add test checks.
        assertFalse(button("开始转换").isEnabled());
        assertTrue(find(frame, JTextArea.class, t -> t.getText().startsWith("说明")).isShowing());
    }

    @Test
    public void backgroundImageShowsBehindControls() throws Exception {
        BufferedImage magenta = image(8, 8, Color.MAGENTA);
        SwingUtilities.invokeAndWait(() -> frame = new MainFrame("t", magenta));
        // The content pane is painted on the event thread into an off-screen 512 by 512 image,
        // without needing the window on screen.
        BufferedImage shot = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> frame.getContentPane().paint(shot.getGraphics()));
        assertEquals(Color.MAGENTA.getRGB(), shot.getRGB(50, 470));
        JButton add = button("添加图片");
        assertNotEquals(Color.MAGENTA.getRGB(), shot.getRGB(add.getX() + 20, add.getY() + 20));
    }

    @Test
    public void addShowsImageWithRemoveButton() throws Exception {
        start();
        choose("添加图片", png("red.png", 20, 10, Color.RED));
        // Record entries are matched only up to the trailing "-", since text follows it.
        waitFor(() -> record().contains("添加图片:red.png-"));
        assertTrue(button("red.png->移除").isShowing());
        assertTrue(find(frame, JLabel.class, l -> l.getIcon() != null).isShowing());
        assertTrue(button("开始转换").isEnabled());

        // newFile creates an empty file, which cannot be read as an image, so an alert is expected
        // and no remove button is added.
        File broken = tmp.newFile("broken.png");
        choose("添加图片", broken);
        assertEquals("无法读取该图片", closeAlert());
        assertTrue(record().contains("无法读取图片:broken.png-"));
        assertNull(find(frame, JButton.class, b -> b.getText().equals("broken.png->移除")));
    }

    @Test
    public void removeOneAndClearAll() throws Exception {
        start();
        choose("添加图片", png("a.png", 20, 10, Color.RED));
        choose("添加图片", png("b.png", 20, 10, Color.BLUE));
        choose("添加图片", png("c.png", 20, 10, Color.GREEN));
        click("a.png->移除");
        assertTrue(record().contains("移除图片:a.png-"));
        assertNull(find(frame, JButton.class, b -> b.getText().equals("a.png->移除")));
        assertTrue(button("b.png->移除").isShowing());
        click("清除已选图片");
        assertTrue(record().contains("移除所有图片:-"));
        assertNull(find(frame, JButton.class, b -> b.getText().endsWith("->移除")));
    }

    @Test
    public void outputFolderIsTheChosenOneAndCancelKeepsIt() throws Exception {
        start();
        File out = tmp.newFolder("out");
        choose("输出目录", out);
        waitFor(() -> record().contains("设置输出目录:" + out.getAbsolutePath() + "-"));
        // The output label is the text area placed directly on the content pane; the record area
        // sits inside a JViewport instead.
        JTextArea outText = find(frame, JTextArea.class, t -> t.getParent() == frame.getContentPane());
        assertEquals("输出目录:" + out.getAbsolutePath(), outText.getText());
        String recordBefore = record();
        // Passing null makes choose cancel the chooser, after which both the label and the record
        // must be unchanged.
        choose("输出目录", null);
        assertEquals("输出目录:" + out.getAbsolutePath(), outText.getText());
        assertEquals(recordBefore, record());
    }

    @Test
    public void convertWritesFramesInOrderOfAdding() throws Exception {
        start();
        // Removing 1.png (green) leaves four frames, expected in adding order: red, blue, yellow,
        // magenta.
        Color[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA};
        for (int i = 0; i < colors.length; i++) {
            choose("添加图片", png(i + ".png", 30, 20, colors[i]));
        }
        click("1.png->移除");
        File out = tmp.newFolder("out");
        choose("输出目录", out);
        click("开始转换");
        assertEquals("完成转换", closeAlert());
        File[] gifs = out.listFiles();
        assertEquals(1, gifs.length);
        assertTrue(gifs[0].getName().matches("\\d+\\.gif"));
        assertTrue(record().contains("完成转换：" + out.getAbsolutePath() + "/" + gifs[0].getName()));
        // getNumImages(true) reads the whole stream to count frames; pixel (5, 5) lies inside
        // every 30 by 20 frame.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gifs[0])) {
            reader.setInput(in);
            Color[] expected = {Color.RED, Color.BLUE, Color.YELLOW, Color.MAGENTA};
            assertEquals(expected.length, reader.getNumImages(true));
            for (int i = 0; i < expected.length; i++) {
                BufferedImage frameImage = reader.read(i);
                assertEquals(30, frameImage.getWidth());
                assertEquals(20, frameImage.getHeight());
                assertEquals("frame " + i, expected[i].getRGB(), frameImage.getRGB(5, 5));
            }
        }
    }

    @Test
    public void convertRefusalsAreRecordedAndAlerted() throws Exception {
        // Each step clears only the previous refusal, so the sequence also fixes the checks'
        // order: image count comes before size and output folder, and size comes before output
        // folder.
        start();
        choose("添加图片", png("one.png", 20, 10, Color.RED));
        click("开始转换");
        assertEquals("请多选几张图片", closeAlert());
        assertTrue(record().contains("只选择了一张图片-"));

        choose("添加图片", png("big.png", 40, 10, Color.BLUE));
        click("开始转换");
        assertEquals("请添加同样尺寸的图片", closeAlert());
        assertTrue(record().contains("图片尺寸不相等-"));

        click("big.png->移除");
        choose("添加图片", png("two.png", 20, 10, Color.BLUE));
        click("开始转换");
        assertEquals("请设置gif保存目录", closeAlert());
        assertTrue(record().contains("未设置输出目录-"));

        click("清除已选图片");
        click("开始转换");
        assertEquals("请添加图片", closeAlert());
        assertTrue(record().contains("未添加图片-"));
    }

    private void start() throws Exception {
        MainFrame.main(new String[0]);
        // Frame.getFrames still lists MainFrames from earlier tests after disposal; only the
        // showing one is taken.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainFrame && f.isShowing()) {
                frame = (MainFrame) f;
            }
        }
    }

    /** Clicks the button and answers the file chooser it opens: approves file, or cancels when null. */
    private void choose(String buttonText, File file) throws Exception {
        JButton b = button(buttonText);
        // invokeLater rather than invokeAndWait, because the click opens a modal chooser that
        // blocks the event thread call until it closes, which would hang this thread.
        SwingUtilities.invokeLater(b::doClick);
        // A one-element array lets the polling lambda hand the found chooser back.
        JFileChooser[] chooser = new JFileChooser[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && (chooser[0] = find(w, JFileChooser.class, c -> true)) != null) {
                    return true;
                }
            }
            return false;
        });
        // Approving or cancelling on the event thread closes the modal chooser and lets the click
        // handler continue.
        SwingUtilities.invokeAndWait(() -> {
            if (file == null) {
                chooser[0].cancelSelection();
            } else {
                chooser[0].setSelectedFile(file);
                chooser[0].approveSelection();
            }
        });
        // An empty task waits until events queued ahead of it have run; work posted later can
        // still lag, hence the waitFor calls after choose.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private void click(String text) throws Exception {
        JButton b = button(text);
        // The handler finishes before this returns; alerts are non-modal frames, so they do not
        // block it.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** Waits for the alert window, reads its message and closes it with its window control. */
    private String closeAlert() throws Exception {
        JFrame[] alert = new JFrame[1];
        waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                // The alert is recognised only by its title and is cast to JFrame.
                if (f.isShowing() && f.getTitle().equals("提示！")) {
                    alert[0] = (JFrame) f;
                }
            }
            return alert[0] != null;
        });
        String text = find(alert[0], JLabel.class, l -> true).getText();
        SwingUtilities.invokeAndWait(() ->
                alert[0].dispatchEvent(new WindowEvent(alert[0], WindowEvent.WINDOW_CLOSING)));
        assertFalse(alert[0].isDisplayable());
        assertTrue(frame.isShowing());
        return text;
    }

    private JButton button(String text) {
        // Takes the first exact text match in depth-first order and fails the test if none is
        // found.
        JButton b = find(frame, JButton.class, x -> text.equals(x.getText()));
        assertTrue("no button " + text, b != null);
        return b;
    }

    private String record() {
        return find(frame, JTextArea.class, t -> t.getParent() instanceof JViewport).getText();
    }

    private File png(String name, int width, int height, Color color) throws Exception {
        // A second call with the same name overwrites the file.
        File file = new File(tmp.getRoot(), name);
        ImageIO.write(image(width, height, color), "png", file);
        return file;
    }

    private static BufferedImage image(int width, int height, Color color) {
        // TYPE_INT_RGB has no alpha channel, so getRGB returns opaque values that compare directly
        // with Color.getRGB.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        return image;
    }

    private static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
        // Pre-order depth-first search: the component itself is tested before its children, and
        // the first match wins; null means no match.
        if (type.isInstance(c) && test.test(type.cast(c))) {
            return type.cast(c);
        }
        // Non-containers iterate an empty array, ending the recursion.
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            T found = find(child, type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each 50 ms sleep; an exception it throws ends the wait
        // and the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
