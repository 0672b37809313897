/*
 * Tests drive InstallPanel through its buttons on the Swing event thread, with user.home pointed
 * at a new temporary folder so each test starts with no keystore files. The click helper presses a
 * button by its text and returns the status text, and the all helper walks the component tree to
 * find panels, labels, buttons and fields. Results are read back from the two keystore files under
 * that home: the Java Web Start one with password passwd1 and the IcedTea-Web one with changeit.
 */
package weps.ws.CertInstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertInstallerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File home;
    private InstallPanel panel;

    @Before
    public void freshHome() throws Exception {
        // A new folder for each test, so keystores written by one test never reach the next; the
        // files the tests read back lie under it.
        this.home = this.tmp.newFolder( "home" );
        System.setProperty( "user.home", this.home.getPath() );
    }

    @Test
    public void startShowsThePanelWithItsPictureAndExitClosesIt() throws Exception {
        // main only queues the window's creation with invokeLater; the empty invokeAndWait is
        // queued after it, so the frame is built and shown before the search.
        CertInstaller.main( new String[ 0 ] );
        SwingUtilities.invokeAndWait( () -> { } );
        JFrame frame = null;
        // getFrames also returns the hidden frames made by makePanel in other tests, so only a
        // showing frame that holds an InstallPanel counts.
        for( Frame f : Frame.getFrames() ) {
            if( f.isShowing() && !all( f, InstallPanel.class ).isEmpty() ) {
                frame = (JFrame) f;
            }
        }
        assertNotNull( frame );
        boolean picture = false;
        for( JLabel label : all( frame, JLabel.class ) ) {
            picture |= label.getIcon() != null;
        }
        assertTrue( picture );
        this.panel = all( frame, InstallPanel.class ).get( 0 );
        this.click( "Exit" );
        // isDisplayable turns false only after the frame is disposed.
        assertFalse( frame.isDisplayable() );
    }

    @Test
    public void insertInstallsBothCertificatesInBothKeystoresOnce() throws Exception {
        this.makePanel();
        // In the empty home neither keystore exists yet, so Check reports not installed.
        assertEquals( "WEPS cert NOT installed", this.click( "Check" ) );
        assertEquals( "WEPS cert SUCESSFULLY installed", this.click( "Insert" ) );
        for( KeyStore store : new KeyStore[]{ this.load( this.webStartFile(), "passwd1" ),
                this.load( this.icedTeaFile(), "changeit" ) } ) {
            assertNotNull( store.getCertificate( "wepsWebstart" ) );
            assertNotNull( store.getCertificate( "infosys.ars.usda-symantec" ) );
        }
        assertEquals( "WEPS cert IS installed", this.click( "Check" ) );
        // A second Insert finds both certificates and reports that instead of adding them again.
        assertEquals( "WEPS cert is already installed", this.click( "Insert" ) );
    }

    @Test
    public void checkNeedsTheCertificatesInBothKeystores() throws Exception {
        this.makePanel();
        this.click( "Insert" );
        // an emptied IcedTea-Web keystore leaves only the Java Web Start one installed
        new FileOutputStream( this.icedTeaFile() ).close();
        assertEquals( "WEPS cert NOT installed", this.click( "Check" ) );
    }

    @Test
    public void insertKeepsTheCertificatesAlreadyInBothKeystores() throws Exception {
        KeyStore store = KeyStore.getInstance( KeyStore.getDefaultType() );
        // Loading from null makes an empty keystore in memory; the same store is saved twice, so
        // the Web Start file holds only "other" and the IcedTea-Web file holds "other" and
        // "icedtea".
        store.load( null );
        try( InputStream in = WepsCertificate.class.getResourceAsStream( "Resources/infosys.ars.usda.gov-symantec.crt" ) ) {
            store.setCertificateEntry( "other", CertificateFactory.getInstance( "X.509" ).generateCertificate( in ) );
        }
        this.webStartFile().getParentFile().mkdirs();
        try( OutputStream out = new FileOutputStream( this.webStartFile() ) ) {
            store.store( out, "passwd1".toCharArray() );
        }
        // an entry that only the IcedTea-Web keystore holds
        store.setCertificateEntry( "icedtea", store.getCertificate( "other" ) );
        this.icedTeaFile().getParentFile().mkdirs();
        try( OutputStream out = new FileOutputStream( this.icedTeaFile() ) ) {
            store.store( out, "changeit".toCharArray() );
        }
        this.makePanel();
        assertEquals( "WEPS cert SUCESSFULLY installed", this.click( "Insert" ) );
        assertTrue( this.load( this.webStartFile(), "passwd1" ).containsAlias( "other" ) );
        assertTrue( this.load( this.icedTeaFile(), "changeit" ).containsAlias( "icedtea" ) );
    }

    @Test
    public void insertWorksOnAnOperatingSystemThatIsNeitherWindowsNorLinux() throws Exception {
        String osName = System.getProperty( "os.name" );
        // The name is changed only while the panel is built, and finally restores it even if
        // building fails, so later tests see the real value.
        System.setProperty( "os.name", "Mac OS X" );
        try {
            this.makePanel();
        } finally {
            System.setProperty( "os.name", osName );
        }
        assertEquals( "WEPS cert SUCESSFULLY installed", this.click( "Insert" ) );
    }

    @Test
    public void insertAndCheckFailOnAWebStartFileThatIsNoKeystore() throws Exception {
        this.webStartFile().getParentFile().mkdirs();
        // Bytes that cannot load as a keystore; both Insert and Check must then report not
        // installed rather than throw.
        Files.write( this.webStartFile().toPath(), "not a keystore".getBytes( "UTF-8" ) );
        this.makePanel();
        assertEquals( "WEPS cert NOT installed", this.click( "Insert" ) );
        assertEquals( "WEPS cert NOT installed", this.click( "Check" ) );
    }

    private File webStartFile() {
        return new File( this.home, ".java/deployment/security/trusted.cacerts" );
    }

    private File icedTeaFile() {
        return new File( this.home, ".config/icedtea-web/security/trusted.cacerts" );
    }

    /**
     * Throws if the file is missing, is no keystore or the password does not match, which fails
     * the calling test.
     */
    private KeyStore load( File file, String password ) throws Exception {
        KeyStore store = KeyStore.getInstance( KeyStore.getDefaultType() );
        try( InputStream in = new FileInputStream( file ) ) {
            store.load( in, password.toCharArray() );
        }
        return store;
    }

    private void makePanel() throws Exception {
        // Built on the event thread; its JFrame is never shown.
        SwingUtilities.invokeAndWait( () -> this.panel = new InstallPanel( new JFrame() ) );
    }

    // clicks the panel's button with this text, and returns the status field's text
    private String click( String text ) throws Exception {
        // A one-element array carries the text out of the lambda, since a captured local cannot be
        // assigned.
        final String[] status = new String[ 1 ];
        SwingUtilities.invokeAndWait( () -> {
            for( AbstractButton button : all( this.panel, AbstractButton.class ) ) {
                // Every button with this text is clicked; if none matches, nothing is clicked and
                // the current status is still returned.
                if( button.getText().equals( text ) ) {
                    button.doClick();
                }
            }
            // The first text field found in depth-first order is taken as the status field.
            status[ 0 ] = all( this.panel, JTextField.class ).get( 0 ).getText();
        });
        return status[ 0 ];
    }

    /**
     * Depth-first: a match that is itself a container is added and then searched too, so its
     * nested matches follow it in the list.
     */
    private static <T> List<T> all( Container root, Class<T> type ) {
        List<T> found = new ArrayList<>();
        for( Component c : root.getComponents() ) {
            if( type.isInstance( c ) ) {
                found.add( type.cast( c ) );
            }
            if( c instanceof Container ) {
                found.addAll( all( (Container) c, type ) );
            }
        }
        return found;
    }
}
