package weps.ws.CertInstaller;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

// Starts the installer: a window holding the InstallPanel

public class CertInstaller {

    public static void main( String[] args ) {
        // Swing components are built and shown on the event dispatch thread, so main returns
        // before the window appears.
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                final JFrame frame = new JFrame( "WEPS Web Installer" );
                final InstallPanel panel = new InstallPanel( frame );
                frame.add( panel );
                frame.pack();
                // the picture is scaled to the packed label size
                panel.initAfterPack();
                // Exit and the close box both end here; dispose, so control returns to the caller
                frame.addWindowListener( new WindowAdapter() {
                    @Override
                    public void windowClosing( WindowEvent evt ) {
                        panel.closing();
                        frame.dispose();
                    }
                });
                // Shown last, once packing, picture scaling and the close listener are all in
                // place.
                frame.setVisible( true );
            }
        });
    }
}
