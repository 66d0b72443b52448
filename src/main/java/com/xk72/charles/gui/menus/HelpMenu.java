/*
 * Builds the Help menu, whose first group depends on registration state at construction.
 * Registered installs get a registered-name entry and an unregister item, and others get register
 * and purchase items. After that come a Java version notice, a table of local network interfaces
 * and addresses, and an SSL Proxying submenu for installing, saving, exporting and resetting the
 * root certificate. Update and website items follow, plus About when macOS integration is absent.
 */
package com.xk72.charles.gui.menus;

import com.renleto.CharlesContext;
import com.renleto.LicenseState;
import com.renleto.UpdateChecker;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.HelpJDialog;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.ssl.SimulatorCertificateInstaller;
import com.xk72.charles.sort.AddressNameComparator;
import com.xk72.charles.sort.LocalAddress;
import com.xk72.proxy.ssl.SSLContextFactory;
import com.xk72.util.BrowserLauncher;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class HelpMenu extends JMenu {
  
  /**
   * Used only by the Java VM certificate item, to report a missing or non-executable script.
   */
  static final Logger logger = Logger.getLogger("com.xk72.charles.gui.menus.HelpMenu");

  /**
   * Static, so every HelpMenu built shares this one instance, which opens the purchase page in the
   * browser.
   */
  public static Action purchaseLicenseAction = new AbstractAction("Purchase License…") {
    public void actionPerformed(ActionEvent e) {
      BrowserLauncher.open("https://www.proxyvendor.example/buy/");
    }
  };
  
  public HelpMenu(String name, final CharlesFrame frame) {
    super(name);
    
    // Registration is read only here, so items added now go stale if the state changes later.
    if (LicenseState.isRegistered()) {
      // Clicking the registered-name entry runs the same frame register action as the unregistered
      // Register item.
      add(new AbstractAction("Registered to " + LicenseState.getRegisteredName()) {
        public void actionPerformed(ActionEvent e) {
          frame.registerAction.actionPerformed(e);
        }
      });

      add(new AbstractAction("Unregister Charles" + '…') {
        public void actionPerformed(ActionEvent e) {
          // Only an explicit OK clears anything; Cancel or closing the dialog leaves the
          // registration as it was.
          if (ExtendedJOptionPane.showConfirm(frame, "Are you sure you want to remove your registation information\nfrom this installation of Charles?", "Unregister Charles", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
            CharlesContext instance = CharlesContext.getInstance();
            // The stored name and key are cleared first, then the in-memory license state.
            instance.getConfiguration().getRegistrationConfiguration().setName(null);
            instance.getConfiguration().getRegistrationConfiguration().setKey(null);
            LicenseState.clearRegistration();
            // Rebuilds the menu so Register and Purchase replace the registered entries, which
            // this instance would otherwise keep showing.
            frame.recreateHelpMenu();
          }
        }
      });
    } else {
      add(new AbstractAction("Register Charles" + '…') {
        public void actionPerformed(ActionEvent e) {
          frame.registerAction.actionPerformed(e);
        }
      });
      add(purchaseLicenseAction);
    }

    addSeparator();
    
    add(new AbstractAction("About Java") {
      public void actionPerformed(ActionEvent e) {
        // Reads the version and vendor system properties, giving text like "Java 17.0.2
        // (SomeVendor)".
        JOptionPane.showMessageDialog(frame, "Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")", "About Java", JOptionPane.INFORMATION_MESSAGE);
      }
    });

    add(new CharlesShowDialogAction("Local IP Address") {
      // Builds a fresh dialog on each call, so the address list is re-read every time; returns
      // null when the interfaces cannot be listed.
      public Window createDialog(ActionEvent e) {
        try {
          final List<LocalAddress> addresses = LocalAddress.listAll();
          // Sorts the list in place, so listAll must return a mutable list; the table model below
          // reads this same sorted list.
          Collections.sort(addresses, new AddressNameComparator());
          
          // Read-only two-column model over the captured list; AbstractTableModel reports cells as
          // not editable by default.
          JTable table = new JTable(new AbstractTableModel() {
            public int getColumnCount() {
              return 2;
            }
            public int getRowCount() {
              return addresses.size();
            }
      
            @Override
            public String getColumnName(int column) {
              // Only indexes 0 and 1 exist, since getColumnCount returns 2; any other index yields
              // null.
              switch (column) {
                case 0: return "Network Interface";
                case 1: return "IP Address";
              }
              return null;
            }
      
            @Override
            public Class<?> getColumnClass(int col) {
              return String.class;
            }
            
            public Object getValueAt(int row, int col) {
              final LocalAddress address = addresses.get(row);
              switch (col) {
                case 0: return address.getNetworkInterface().getDisplayName();
                case 1: return address.getInetAddress().getHostAddress();
              }
              return null;
            }
          });
          
          TableUtils.configureColumns(table, new int[] {0, 1}, 10);
          TableUtils.configureTable(table);
          table.setColumnSelectionAllowed(true);
      
          JPanel panel = new JPanel();
          panel.setLayout(FormUtils.createPanelLayout());
          
          // The label wraps at the table's preferred width, so the text lines up with the table
          // beneath it.
          JComponent label = FormUtils.createWrappingLabel("The available local network interfaces and their IP addresses are listed below.  Excluded from this list are any loopback or link local addresses.", table.getPreferredSize().width);
          panel.add(label);
          
          JScrollPane scrollPane = new JScrollPane(table);
          // Keeps the scroll pane's natural width but fixes its height at 200 pixels, so a long
          // interface list scrolls instead of enlarging the dialog.
          Dimension preferredSize = scrollPane.getPreferredSize();
          preferredSize.height = 200;
          scrollPane.setPreferredSize(preferredSize);
          panel.add(scrollPane, "push");
          return new InformationJDialog("Local IP Addresses", true, panel);
        } catch (SocketException ex) {
          return null;
        }
      }
    });
    addSeparator();
    
    JMenu sslMenu = new JMenu("SSL Proxying");
    UIUtils.configureMenu(sslMenu);
    add(sslMenu);
    
    sslMenu.add(new AbstractAction("Charles Root Certificate Help") {
      public void actionPerformed(ActionEvent e) {
        HelpJDialog helpJDialog = new HelpJDialog(CharlesFrame.getMainFrame(), "Charles Root Certificate Help");
        // The help body comes from the context's resource bundle under the key ssl.help.
        helpJDialog.setBody(CharlesContext.getInstance().getBundle().getString("ssl.help"));
        helpJDialog.setVisible(true);
      }
    });
    sslMenu.addSeparator();
    sslMenu.add(new AbstractAction("Install Charles Root Certificate") {
      public void actionPerformed(ActionEvent e) {
        File certificateFile = CharlesContext.getInstance().getSSLManager().getCertificateFile();
        // Hands the certificate file to BrowserLauncher only if it exists; otherwise an error goes
        // through the context.
        if (certificateFile.exists()) {
          BrowserLauncher.open(certificateFile);
        } else {
          CharlesContext.getInstance().error("Couldn't find certificate file.");
        }
      }
    });
    // The iOS Simulator and Java VM items are added only when macOS integration is available.
    if (MacOSManager.isMacOSAvailable()) {
      sslMenu.add(new AbstractAction("Install Charles Root Certificate in iOS Simulators") {
        public void actionPerformed(ActionEvent e) {
          SimulatorCertificateInstaller.installCertificate();
        }
      });
      sslMenu.add(new AbstractAction("Install Charles Root Certificate in Java VMs") {
        public void actionPerformed(ActionEvent e) {
          // If the charles.home property is unset, the concatenation yields a path starting with
          // "null/", which then fails the existence check below.
          final File file = new File(System.getProperty("charles.home") + "/Resources/add-to-java-cacerts.command");
          // The script must exist and be executable; otherwise the only outcome is a log warning,
          // with nothing shown to the user.
          if (file.exists() && file.canExecute()) {
            BrowserLauncher.open(file);
          } else {
            logger.warning("Script not found or not executable: " + file.getAbsolutePath());
          }
        }
      });
    }
    sslMenu.add(new AbstractAction("Install Charles Root Certificate on a Mobile Device or Remote Browser") {
      public void actionPerformed(ActionEvent e) {
        // The address comes from getProxyAddress, e.g. an address followed by ":8888", or "port
        // 8888" when no primary address is found.
        CharlesContext.getInstance().info("Configure your device to use Charles as its HTTP proxy on " + getProxyAddress() + ", then browse to certs.proxyvendor.example/ssl to download and install the certificate.\n\nNote that on iOS 10 and later you must then go into Settings > General > About > Certificate Trust Settings and enable the Charles certificate to be trusted.");
      }
    });

    sslMenu.add(new SaveSSLCACertificateAction());
    sslMenu.addSeparator();
    sslMenu.add(new ExportSSLCACertificateAction());
    sslMenu.add(new AbstractAction("View Generated SSL Certificates Keystore Password") {
      public void actionPerformed(ActionEvent e) {
        // The input dialog puts the password in a selectable text field with the password as its
        // initial value; the returned value is ignored.
        JOptionPane.showInputDialog(frame, "The password used on the keystore files Charles creates when it generates SSL certificates is:", SSLContextFactory.getDerivedPassword());
      }
    });
    sslMenu.addSeparator();
    sslMenu.add(new AbstractAction("Reset Charles Root Certificate" + "…") {
      public void actionPerformed(ActionEvent e) {
        // 0 is the index of the "Reset" choice; Cancel or closing the dialog keeps the certificate
        if (CharlesContext.getInstance().options("Reset Charles Root Certificate", "Are you sure you want to reset the Charles Root Certificate for this installation of Charles?\nEach installation of Charles generates its own unique Charles Root Certificate. If you reset, you will need to install and trust this Charles installation’s new Charles Root Certificate on macOS and your devices.", "Reset Charles Root Certificate", 0, new String[] { "Reset", "Cancel" }, "Cancel") == 0) {
          CharlesContext.getInstance().getSSLManager().resetCertificate();
        }
      }
    });

    addSeparator();
    add(new AbstractAction("Check for Updates") {
      public void actionPerformed(ActionEvent e) {
        // Bound to the Check for Updates item, which calls the update checker with true.
        UpdateChecker.checkForUpdates(true);
      }
    });
    add(new AbstractAction("Visit Website") {
      public void actionPerformed(ActionEvent e) {
        BrowserLauncher.open("https://www.proxyvendor.example/");
      }
    });

    // About is added here only without macOS integration.
    if (!MacOSManager.isMacOSAvailable()) {
      add(frame.aboutCharlesAction);
    }
  }

  /**
   * Joins the primary local address and the HTTP proxy port with a colon. With no primary address,
   * or when the lookup throws SocketException, it falls back to the port alone, e.g. "port 8888".
   */
  final String getProxyAddress() {
    try {
      final LocalAddress myAddress = LocalAddress.findPrimary();
      if (myAddress != null) {
        return myAddress.getInetAddress().getHostAddress() + ":" + CharlesContext.getInstance().getProxyManager().getHttpPort();
      }
    } catch (SocketException e) {
    }
    return "port " + CharlesContext.getInstance().getProxyManager().getHttpPort();
  }

}
