// Stand-in for the phone's runtime: the launcher. It does the phone's part: creates the MIDlet named
// on the command line, starts it, shows the screen in a window (unless headless), turns the keyboard
// into phone keys, and exits when the MIDlet calls notifyDestroyed.
import com.a.a.bi.j;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import javax.microedition.midlet.MIDlet;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class Launcher {
    public static void main(String[] args) throws Exception {
        MIDlet midlet = (MIDlet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        if (!GraphicsEnvironment.isHeadless()) {
            JComponent view = new JComponent() {
                protected void paintComponent(Graphics g) {
                    synchronized (j.SCREEN) {
                        g.drawImage(j.SCREEN, 0, 0, null);
                    }
                }
            };
            view.setPreferredSize(new java.awt.Dimension(240, 320));
            JFrame frame = new JFrame(args[0]);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(view);
            frame.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    send(e, true);
                }

                public void keyReleased(KeyEvent e) {
                    send(e, false);
                }
            });
            frame.setResizable(false);
            frame.pack();
            frame.setVisible(true);
            j.view = view;
        }
        midlet.o();
        synchronized (midlet) {
            while (!midlet.destroyed) {
                midlet.wait();
            }
        }
        System.exit(0);
    }

    // Arrows -1..-4, Enter fire -5, F1 and F2 the soft keys -6 and -7, digits 48-57.
    private static void send(KeyEvent e, boolean pressed) {
        int k = e.getKeyCode();
        int code = k == KeyEvent.VK_UP ? -1 : k == KeyEvent.VK_DOWN ? -2 : k == KeyEvent.VK_LEFT ? -3
                : k == KeyEvent.VK_RIGHT ? -4 : k == KeyEvent.VK_ENTER ? -5 : k == KeyEvent.VK_F1 ? -6
                : k == KeyEvent.VK_F2 ? -7 : k >= KeyEvent.VK_0 && k <= KeyEvent.VK_9 ? k : 0;
        if (code != 0) {
            j.queueKey(code, pressed);
        }
    }
}
