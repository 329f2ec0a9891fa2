/*
 * Builds and runs a fixed-layout Swing window that requests delivery of packages for one
 * destination. The constructor stores the client id and builds and shows every component. Callers
 * then write status text with setOutputText and appendOutputText and fill the editable combo box
 * with setDestinationIdList. When Deliver is pressed, the combo editor's text is split at its
 * first '|' into scope and id. A delivery proxy is then asked to deliver for that destination with
 * group "0" and priority 1, and the outcome is appended to the output area. Deliver is disabled
 * while the request runs, and Exit ends the process.
 */
package com.evvalio.stdsds.gui.deliverygui;

import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.Role;
import com.evvalio.stdsds.ejb.common.User;
import com.evvalio.stdsds.ejb.destinationdelivery.DestinationDeliveryBeanProxyFactory;
import com.evvalio.stdsds.ejb.destinationdelivery.DestinationDeliveryDelegate;
import com.evvalio.stdsds.ejb.exception.AccessViolationException;
import com.evvalio.stdsds.ejb.exception.DelegateException;
import com.evvalio.stdsds.ejb.exception.DeliveryException;
import com.evvalio.stdsds.ejb.exception.InvalidClientIdException;
import com.evvalio.stdsds.ejb.exception.InvalidDestinationException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * <p>The <code>DialogDeliverPackages</code> class is a simple Swing GUI capable of
 * requesting the delivery of secure delivery packages.
 */
public class DialogDeliverPackages extends JFrame
{
    /**
     * Constant indicating online destination.
     */
    public static final String ONLINE_DESTINATION_ID = "online";

    /**
     * These initialisers run before the constructor body. The logo path comes from the "logoFile"
     * system property, is loaded and scaled to 350 by 55, and is wrapped for dataCardLogoLabel.
     */
    private String Image_Path = System.getProperty("logoFile");
    private ImageIcon  imageIcon = new ImageIcon(Image_Path);
    private Image dataCardLogoImage = imageIcon.getImage();
    private Image scaledLogo = dataCardLogoImage.getScaledInstance(350,55, Image.SCALE_DEFAULT);
    private ImageIcon image = new ImageIcon(scaledLogo);

    
    private JButton exitButton = new JButton();
    private JButton deliverButton = new JButton();
    private Border border1;

    private JComboBox destIdComboBox = new JComboBox();
    private JLabel destIdLabel = new JLabel();
    private JLabel dataCardLogoLabel = new JLabel(image);

    private JPanel contentPane = new JPanel();

    private JScrollPane outputTextAreaScrollPane = new JScrollPane();

    private JTextArea outputTextArea = new JTextArea();

    /**
     * The client id is kept as text and only parsed when Deliver is pressed. m_destId is written
     * both by the combo handler and by the deliver handler, and the scope and id fields hold the
     * two halves of the last accepted split.
     */
    private String m_clientId;
    private String m_destId;
    private String m_destIdId;
    private String m_destIdScope;
    private JLabel destIdLabel1 = new JLabel();

    /**
     * Constructs a DialogDeliverPackages instance.
     */
    public DialogDeliverPackages(String clientId)
    {
        // The id is stored before jbInit, which only builds the UI and does not read it.
        m_clientId = clientId;
        try
        {
            // An exception thrown while building the UI is printed and swallowed, so construction
            // still returns and may leave the window only partly built.
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Initialise the display
     */
    private void jbInit() throws Exception
    {
        setSize(800, 490);
        // With a null layout, each component is placed by its setBounds pixel rectangle, and
        // resizing the frame does not move or reflow anything.
        getContentPane().setLayout(null);
        // When the "ServiceName" system property is set, its value is appended to the title.
        if (System.getProperty("ServiceName") != null) {
            setTitle("Affina Bureau Delivery GUI" + " - " + System.getProperty("ServiceName"));
       	} else {
         	setTitle("Affina Bureau Delivery GUI");
       	}
        setResizable(true);

        // This fires when an item is chosen or an edit is committed and copies the selected item
        // into m_destId. The deliver handler reads the editor text itself.
        destIdComboBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                destIdComboBox_actionPerformed(e);
            }
        });

        outputTextArea.setLineWrap(true);
        outputTextArea.setBorder(BorderFactory.createLoweredBevelBorder());
        outputTextArea.setRequestFocusEnabled(false);
        destIdLabel.setRequestFocusEnabled(false);

        border1 = BorderFactory.createBevelBorder(BevelBorder.RAISED,Color.white,Color.white,Color.darkGray,Color.gray);

        deliverButton.setEnabled(true);
        deliverButton.setForeground(new Color(102, 102, 153));
        deliverButton.setBorder(BorderFactory.createRaisedBevelBorder());
        deliverButton.setRequestFocusEnabled(false);
        deliverButton.setMnemonic('D');
        deliverButton.setText("Deliver");
        deliverButton.setBounds(new Rectangle(696, 74, 90, 27));
        deliverButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                deliverButton_actionPerformed(e);
            }
        });
        exitButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                exitButton_actionPerformed(e);
            }
        });
        exitButton.setBounds(new Rectangle(696, 420, 90, 27));
        exitButton.setText("Exit");
        exitButton.setMnemonic('E');
        exitButton.setRequestFocusEnabled(false);
        exitButton.setForeground(new Color(102, 102, 153));
        exitButton.setBorder(BorderFactory.createRaisedBevelBorder());
        exitButton.setMaximumSize(new Dimension(43, 21));
        exitButton.setMinimumSize(new Dimension(43, 21));
        exitButton.setPreferredSize(new Dimension(43, 21));
        destIdComboBox.setBackground(Color.white);
        destIdComboBox.setAutoscrolls(true);
        destIdComboBox.setBorder(BorderFactory.createRaisedBevelBorder());
        // Editable, so a user can type a "scope|id" value that is not in the list.
        destIdComboBox.setEditable(true);
        destIdComboBox.setBounds(new Rectangle(128, 75, 476, 26));
        // This placeholder is removed when the destination list arrives.
        destIdComboBox.addItem("Loading destinations...");
        contentPane.setMinimumSize(new Dimension(500, 400));
        contentPane.setPreferredSize(new Dimension(500, 400));
        contentPane.setBounds(new Rectangle(-2, 0, 857, 466));
        contentPane.setLayout(null);
        outputTextAreaScrollPane.setBorder(BorderFactory.createEtchedBorder());
        outputTextAreaScrollPane.setBounds(new Rectangle(11, 118, 775, 294));
        destIdLabel.setText("Destination Id");
        destIdLabel.setBounds(new Rectangle(26, 75, 84, 14));
        dataCardLogoLabel.setBorder(BorderFactory.createLineBorder(Color.black));
        dataCardLogoLabel.setMaximumSize(new Dimension(200, 50));
        dataCardLogoLabel.setMinimumSize(new Dimension(200, 50));
        dataCardLogoLabel.setPreferredSize(new Dimension(200, 50));
        dataCardLogoLabel.setBounds(new Rectangle(13, 12, 350, 50));
        destIdLabel1.setBounds(new Rectangle(26, 88, 88, 18));
        destIdLabel1.setText("( Scope|Id...|...)");
        destIdLabel1.setRequestFocusEnabled(false);
        getContentPane().add(contentPane, null);
        contentPane.add(exitButton, null);
        contentPane.add(outputTextAreaScrollPane, null);
        contentPane.add(deliverButton, null);
        contentPane.add(dataCardLogoLabel, null);
        contentPane.add(destIdLabel, null);
        contentPane.add(destIdLabel1, null);
        contentPane.add(destIdComboBox, null);
        // Putting the text area in the scroll pane's viewport lets long output scroll inside its
        // fixed 775 by 294 bounds.
        outputTextAreaScrollPane.getViewport().add(outputTextArea, null);
        // The frame is made visible here, at the end of construction.
        setVisible(true);
    }

    /**
     * Sets the output text
     * @param message Output text
     */
    public void setOutputText(String message)
    {
        // Replaces all output. appendOutputText adds to it, so callers begin each appended message
        // with "\n".
        outputTextArea.setText(message);
    }

    /**
     * Appends the text to the output area.
     *
     * @param message Some text
     */
    public void appendOutputText(String message)
    {
        outputTextArea.append(message);
    }

    /**
     * Enables the deliver button
     * @param enable Boolean indicator
     */
    public void enableDeliverButton(boolean enable)
    {
        // The deliver handler turns the button off before a request and back on afterwards, so it
        // cannot be pressed again while a request is in flight.
        deliverButton.setEnabled(enable);
    }

    /**
     * Sets destination identifiers list
     * @param destinationList Destination identifiers list
     */
    public void setDestinationIdList(DestinationId[] destinationList) {
        // A length of -1 in the printed line marks a null list, which is different from an empty
        // list.
        int length = -1;
        if (destinationList != null) { length = destinationList.length; }
        System.out.println("setDestinationList() length=" + length);

        // The loading placeholder goes, and this hint entry is added in every case. In the branch
        // for two or more destinations, it is wiped by removeAllItems straight afterwards.
        destIdComboBox.removeAllItems();
        destIdComboBox.addItem("Enter destination, format: scope|id");

        // Add either one "invalid" or 0..N destination in the combo box
        if (destinationList == null) {
            // A null list is what startGUI passes when querying destinations threw, so only an
            // advisory line is shown and the hint stays the only entry.
            appendOutputText("\nPlease check with the Administrator.");
        } else if (destinationList.length == 0) {
            appendOutputText("\nNo destinations exist in the Affina sds database");
        } else if (destinationList.length == 1) {
            // A single destination is offered only if its id is neither "online" nor empty. For
            // example, scope "S" with id "B" gives the entries "Enter destination, format:
            // scope|id" and "S|B".
            if (destinationList[0].id.equals(ONLINE_DESTINATION_ID)||destinationList[0].id.equals("")) {
                appendOutputText("\nNo bureau destinations exist in the Affina sds database");
            } else {
                destIdComboBox.addItem(destinationList[0].scope + "|" + destinationList[0].id);
            }
        } else {
            destIdComboBox.removeAllItems();
            // Only entries whose id is not "online" are listed below this prompt, and empty ids
            // are kept here. For example, ids "online" and "A" with scope "X" give "Select
            // destination..." and "X|A".
            destIdComboBox.addItem("Select destination...");
            for (int i = 0; i < destinationList.length; i++) {
                if (!destinationList[i].id.equals(ONLINE_DESTINATION_ID)) {
                  destIdComboBox.addItem(destinationList[i].scope + "|" + destinationList[i].id);
                }
            }
        }
    }

    /**
     * Notifies deliver button action
     * @param e <code>ActionEvent</code>
     */
    void deliverButton_actionPerformed(ActionEvent e)
    {
        String msg ="Manual SDS Delivery Request: " + new Date();
        Message.trace(" ");
        Message.trace( msg );
        appendOutputText("\n----------------------------------------------------------------------");
        appendOutputText("\n" + msg + "...");

        enableDeliverButton(false);

        boolean pkgeStatus = false;
        String groupId = "0";
        // Reading the editor's text rather than the selection means typed values are used as they
        // are. Prompt entries such as "Select destination..." contain no '|' and fall into the
        // invalid branch.
        m_destId = (String)(this.destIdComboBox.getEditor().getItem());
        int index = m_destId.indexOf("|");
        // A '|' must be present and must be neither the first nor the last character. "S|B" has
        // its '|' at index 1 of 3, giving scope "S" and id "B". "|B" has it at 0 and "S|" at 1,
        // the last index, so both are rejected.
        if (index == -1 || index == 0 || index == (m_destId.length()-1))
        {
            appendOutputText("\nInvalid destination identifier \"" + m_destId + "\".");
            appendOutputText("\nEnter a valid destination identifier and try again.");
            enableDeliverButton(true);
            return;
        }
        else
        {
            m_destIdScope = m_destId.substring(0,index);
            // Only the first '|' splits the text, so "S|B|C" gives scope "S" and id "B|C".
            m_destIdId = m_destId.substring(index+1);

            Integer clientId = new Integer (m_clientId);
            outputTextArea.append("\nDestination Id (Id)\t: " + m_destIdId + ",\nDestination Id (Scope) \t: " + m_destIdScope);
            outputTextArea.append("\nClient Id \t\t: " + m_clientId);

            // Obtain a proxy onto the remote deliver packages server bean
            try
            {
                User user = new User();
                user.name = "GUIClient";
                user.roles = new Role[0];

                DestinationId  sdsDestinationId  = new DestinationId();
                sdsDestinationId.id = m_destIdId;
                sdsDestinationId.scope = m_destIdScope;

                DestinationDeliveryBeanProxyFactory deliveryFactory = new DestinationDeliveryBeanProxyFactory();

                DestinationDeliveryDelegate deliveryDelegate = deliveryFactory.createDeliveryProxy();

                outputTextArea.append("\nSubmitting the deliver packages request to \"" + m_destId + "\"...");
                // The call uses group "0" and priority 1. A true result is reported as accepted,
                // and false as there being no packages to deliver.
                pkgeStatus = deliveryDelegate.deliverPackagesRequest(clientId, user, sdsDestinationId, groupId,1);

                System.out.println("Pkage Status = " + pkgeStatus);

                if (pkgeStatus)
                {
                    outputTextArea.append("\n  ==> Delivery Package Request has been accepted.");
                }
                else
                {
                    outputTextArea.append("\n  --> There are NO PACKAGES to deliver, delivery request rejected.");
                }
                // The button is turned back on before returning so that another request can be
                // made.
                deliverButton.setEnabled(true);
                return;
            }
            catch (InvalidDestinationException ide)
            {
                // The specific delegate exceptions are caught before the general Exception. Each
                // one writes a line to the output area, logs through Message.error and re-enables
                // Deliver.
                outputTextArea.append("\n  --> The Destination identifier is invalid: " + ide.getMessage());
                Message.error("Invalid Destination Exception Raised Delivering Packages for Group : " + ide.toString());
                deliverButton.setEnabled(true);
                return;
            }
            catch (InvalidClientIdException icie)
            {
                outputTextArea.append("\n  --> An invalid card identifier was supplied: " + icie.getMessage());
                Message.error("Invalid Card Id Exception Raised Delivering Packages for Group : " + icie.toString());
                deliverButton.setEnabled(true);
                return;
            }
            catch (DeliveryException de)
            {
                outputTextArea.append("\n  --> Unable to request delivery: " + de.getMessage());
                Message.error("Delivery Exception Raised Delivering Packages for Group : " + de.toString());
                deliverButton.setEnabled(true);
                return;
            }
            catch (AccessViolationException ave)
            {
                outputTextArea.append("\n  --> You are unauthorised to request delivery for this destination: " + ave.getMessage());
                Message.error("Access Violation Exception Raised Delivering Packages for Group : " + ave.toString());
                deliverButton.setEnabled(true);
                return;
            }
            catch (DelegateException de)
            {
                outputTextArea.append("\n  --> Unable to request delivery: " + de.getMessage());
                Message.error("Delegate Exception Raised Delivering Packages for Group : " + de.toString());
                deliverButton.setEnabled(true);
                return;
            }
            catch (Exception exep)
            {
                outputTextArea.append("\n  --> Unable to request delivery (Fatal): " + exep);
                exep.printStackTrace();
                Message.error("Some Other Exception Raised Delivering Packages for Group : " + exep);
                deliverButton.setEnabled(true);
                return;
            }
        }
    }

    /**
     * Notifies destination identifiers combo box
     * @param e <code>ActionEvent</code>
     */
    void destIdComboBox_actionPerformed(ActionEvent e)
    {
        // Records the current selection, which may be one of the prompt entries as well as a
        // destination.
        m_destId = (String)this.destIdComboBox.getSelectedItem();
    }

    /**
     * Notifies user exit request
     * @param e <code>ActionEvent</code>
     */
    void exitButton_actionPerformed(ActionEvent e)
    {
        // The window is hidden first, and then the JVM exits with status 0 whatever else is
        // running.
        setVisible(false);
        System.exit(0);
    }
}
