/*
 * Runs the delivery utility in deliver mode as a separate JVM, judged by exit code and output, and
 * in gui mode inside the test JVM, driving its dialog's combo box and Deliver button on the event
 * thread. In both modes a staged package is delivered to the example bureau, the workflows are
 * awaited, and one batch file with an alert is expected on the FTP site. A second request finds
 * nothing to deliver, and an unknown destination, a missing scope or a destination typed without
 * scope gives its own error. The two finders search the dialog's component tree depth first.
 */
package com.evvalio.stdsds.gui.deliverygui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.evvalio.stdsds.ServerTestSupport;

/** The delivery utility in deliver mode and gui mode, against the running server. */
public class DeliverRequestsUtilityTest extends ServerTestSupport {

    /** Runs the utility as its users do: a JVM of its own, judged by its exit code. */
    private static Result run(String... args) throws Exception {
        // Four leading slots: the java executable of the running JDK, -cp, the test class path and
        // the utility's main class; the utility's arguments follow from index 4.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = DeliverRequestsUtility.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Standard error joins standard output, and all of it is read before waitFor, so the child
        // cannot stall on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    /**
     * Exit code and combined output of one run.
     */
    private static class Result {
        final int code;
        final String output;

        Result(int code, String output) {
            this.code = code;
            this.output = output;
        }
    }

    @Test
    public void deliverModeExitCodes() throws Exception {
        create("UT-1");
        Result accepted = run("mode=deliver", "clientid=991", "destid=ExampleBureau|ExampleSite", "scope=EXAMPLE");
        // The output is the assertion message, so a failure shows what the utility printed.
        assertEquals(accepted.output, 0, accepted.code);
        assertTrue(accepted.output, accepted.output.contains("Scheduled Delivery Accepted"));
        // Acceptance comes before the file exists; the file is looked for only after the workflows
        // finish.
        awaitWorkflows();
        List<File> files = siteFiles("id=\"UT-1\"");
        assertEquals(1, files.size());
        assertTrue(files.get(0).getName().matches("DP.*\\.xml"));
        assertTrue(alerted(files.get(0)));

        // The same request again: UT-1 is no longer staged, and the exit code is still 0.
        Result nothing = run("mode=deliver", "clientid=991", "destid=ExampleBureau|ExampleSite", "scope=EXAMPLE");
        assertEquals(nothing.output, 0, nothing.code);
        assertTrue(nothing.output, nothing.output.contains("There were no DPs to deliver"));

        Result unknown = run("mode=deliver", "clientid=991", "destid=NoSuchBureau", "scope=EXAMPLE");
        // An unknown destination gives exit code 1 with the exception name in the output.
        assertEquals(unknown.output, 1, unknown.code);
        assertTrue(unknown.output, unknown.output.contains("InvalidDestinationException"));

        // No scope argument: exit code 255 and the usage text.
        Result noScope = run("mode=deliver", "clientid=991", "destid=ExampleBureau|ExampleSite", "x=y");
        assertEquals(noScope.output, 255, noScope.code);
        assertTrue(noScope.output, noScope.output.contains("Typical Invocation"));
    }

    /**
     * Depth-first search returning the first component of the given type, or null; with several
     * matches the container order decides which is found.
     */
    private static <T extends Component> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                return type.cast(component);
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * The same search, matching a JButton by its exact text.
     */
    private static JButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JButton && text.equals(((JButton) component).getText()))
                return (JButton) component;
            if (component instanceof Container) {
                JButton found = button((Container) component, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void guiListsTheBureauAndDelivers() throws Exception {
        // The constructor with mode=gui shows the dialog; it is then picked from the visible
        // frames, the last match winning.
        new DeliverRequestsUtility(new String[] { "mode=gui", "clientid=991", "x=y" }, (short) 991, "gui");
        DialogDeliverPackages dialog = null;
        for (Frame frame : Frame.getFrames())
            if (frame instanceof DialogDeliverPackages && frame.isVisible())
                dialog = (DialogDeliverPackages) frame;
        JComboBox<?> destinations = find(dialog.getContentPane(), JComboBox.class);
        JTextArea output = find(dialog.getContentPane(), JTextArea.class);
        JButton deliver = button(dialog.getContentPane(), "Deliver");
        boolean listed = false;
        // Each entry joins scope, bureau and site with bars.
        for (int i = 0; i < destinations.getItemCount(); i++)
            listed |= "EXAMPLE|ExampleBureau|ExampleSite".equals(destinations.getItemAt(i));
        assertTrue(listed);

        create("UT-2");
        // Selection and click run on the event thread; invokeAndWait returns after the click, and
        // the output is read straight after.
        SwingUtilities.invokeAndWait(() -> {
            destinations.setSelectedItem("EXAMPLE|ExampleBureau|ExampleSite");
            deliver.doClick();
        });
        assertTrue(output.getText(), output.getText().contains("Delivery Package Request has been accepted"));
        awaitWorkflows();
        assertTrue(alerted(siteFiles("id=\"UT-2\"").get(0)));

        // A second click on the same destination finds nothing left to deliver.
        SwingUtilities.invokeAndWait(() -> deliver.doClick());
        assertTrue(output.getText(), output.getText().contains("There are NO PACKAGES to deliver"));

        SwingUtilities.invokeAndWait(() -> {
            // Typing only the bureau into the editor leaves out scope and site; the dialog must
            // call it an invalid identifier, not a failed request.
            destinations.getEditor().setItem("ExampleBureau");
            deliver.doClick();
        });
        assertTrue(output.getText(), output.getText().contains("Invalid destination identifier \"ExampleBureau\""));
        assertFalse(output.getText().contains("Unable to request delivery"));
        dialog.dispose();
    }
}
