/*
 * Adds two bundled certificates to two per-user keystore files named trusted.cacerts, one in the
 * ws directory and one in the it directory, and checks whether both are already present. The
 * constructor picks the directories from os.name, creates any missing directory or empty file, and
 * sets the resource names, aliases and passwords that check and Install use. check loads each
 * non-empty file and tests for both aliases, while Install loads both stores, adds each resource's
 * certificates under its alias and rewrites both files.
 */
package weps.ws.CertInstaller;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/*
 * Installs the WEPS certificates into the user's Java Webstart and IcedTea-Web trusted.cacerts keystores.
 */
public class WepsCertificate {
    
    /**
     * These have no leading slash, so getClass().getResourceAsStream resolves them relative to
     * this class's package; the first is stored under alias1 and the second under alias2.
     */
    String certInResource1;
    String certInResource2;
    File wsCertDir;
    File itCertDir;
    File wsCertFile;
    File itCertFile;
    /**
     * Working store that check and Install each re-create before loading, so no call relies on
     * what an earlier call left in it.
     */
    KeyStore keyStore;
    /**
     * Each file is loaded and stored with its own password, so a file that Install writes can be
     * reopened by check only with the same value.
     */
    char[] wsPassword;
    char[] itPassword;

    /**
     * setCertificateEntry replaces an existing entry with the same alias, so running Install again
     * does not add duplicates.
     */
    String alias1;
    String alias2;

    final char sep = File.separatorChar;
    
    /**
     * A name containing "Windows" gets the ws path under AppData, and a name containing "inux", or
     * any other name, gets the home-relative ws path; all three cases use the same it path.
     * Directories are created before files because createNewFile needs an existing parent. A
     * missing file becomes an empty file, which check and Install both treat as a store with no
     * entries, and a failure to create it is only logged.
     */
    WepsCertificate(){
        // Set the operating system standard source for the certificate file 
        // based on the operating system in use (the keystore file is the same format under windows and linux)
        String osName = System.getProperty("os.name");
        System.err.println("os.name=" + osName);
        if( osName.contains( "Windows" )) {
            this.wsCertDir = new File( System.getProperty("user.home") + this.sep + "AppData/LocalLow/Sun/Java/Deployment/security" );
            System.err.println("WepsCertificate: setting Java Webstart user certificate path for Windows : " + this.wsCertDir.toString() );
            this.itCertDir = new File( System.getProperty("user.home") + this.sep + ".config/icedtea-web/security" );
            System.err.println("WepsCertificate: setting Icedtea-Web user certificate path for Windows : " + this.itCertDir.toString() );
        } else if( osName.contains( "inux" )) {
            this.wsCertDir = new File( System.getProperty("user.home") + this.sep + "/.java/deployment/security" );
            System.err.println("WepsCertificate: setting Java Webstart user certificate path for Linux : " + this.wsCertDir.toString() );
            this.itCertDir = new File( System.getProperty("user.home") + this.sep + ".config/icedtea-web/security" );
            System.err.println("WepsCertificate: setting Icedtea-Web user certificate path for Linux : " + this.itCertDir.toString() );
        } else {
            System.err.println("WepsCertificate: ERROR Operating System name not recogrnized:" + osName );
            // fall back to the Linux paths, so that the directories are set
            this.wsCertDir = new File( System.getProperty("user.home") + this.sep + ".java/deployment/security" );
            this.itCertDir = new File( System.getProperty("user.home") + this.sep + ".config/icedtea-web/security" );
        }
        if( ! this.wsCertDir.exists()   ) {
            System.err.println("WepsCertificate: ERROR Java Webstart certificate directory does not exist");
            this.wsCertDir.mkdirs();
            System.err.println("WepsCertificate: Created Java Webstart certificate directory");
        }
        if( ! this.itCertDir.exists()   ) {
            System.err.println("WepsCertificate: ERROR Icedtea-Web certificate directory does not exist");
            this.itCertDir.mkdirs();
            System.err.println("WepsCertificate: Created Icedtea-Web certificate directory");
        }
        this.wsCertFile = new File( this.wsCertDir, "trusted.cacerts"  );
        this.itCertFile = new File( this.itCertDir, "trusted.cacerts"  );
        if( ! this.wsCertFile.exists()   ) {
            System.err.println("WepsCertificate: ERROR Java Webstart certificate file does not exist");
            try {
                 this.wsCertFile.createNewFile();
                 System.err.println("WepsCertificate: Created Java Webstart certificate file");
            }catch( IOException ex ){
                 System.err.println("Could not create new empty user certificate file - error: " + ex.getMessage() );
            }
        }
        if( ! this.itCertFile.exists()   ) {
            System.err.println("WepsCertificate: ERROR IcedTea-Web certificate file does not exist");
            try {
                 this.itCertFile.createNewFile();
                 System.err.println("WepsCertificate: Created IcedTea-Web certificate file");
            }catch( IOException ex ){
                 System.err.println("Could not create new empty user certificate file - error: " + ex.getMessage() );
            }
        }
        this.certInResource1 = "Resources/wepsWebstartCert.p12";    
        this.certInResource2 = "Resources/infosys.ars.usda.gov-symantec.crt";    
        this.alias1 = "wepsWebstart"; 
        this.alias2 = "infosys.ars.usda-symantec"; 
        this.wsPassword = "passwd1".toCharArray();
        this.itPassword = "changeit".toCharArray();
    }
    
    /**
     * Returns true only when both files are non-empty and each holds both aliases. For example, a
     * ws file with both aliases and an empty it file gives true && false, which is false. Load
     * errors are logged, not thrown.
     */
    public boolean check(){
        // Test is the certificate is already installed
        // Read the user-specific cacerts files and see if they contain both aliases
        boolean wsResult = false;
        boolean itResult = false;
        try {
           // A zero-length file is not loaded, so its flag stays false.
           if( this.wsCertFile.length() > 0  ) {
                InputStream certFileInStream = new FileInputStream( this.wsCertFile );
                this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                this.keyStore.load( certFileInStream, this.wsPassword );
                wsResult = this.keyStore.containsAlias(this.alias1) ;
                wsResult &= this.keyStore.containsAlias(this.alias2) ;
                certFileInStream.close();
           }
           if( this.itCertFile.length() > 0  ) {
                InputStream certFileInStream = new FileInputStream( this.itCertFile );
                this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                this.keyStore.load( certFileInStream, this.itPassword );
                itResult = this.keyStore.containsAlias(this.alias1) ;
                itResult &= this.keyStore.containsAlias(this.alias2) ;
                certFileInStream.close();
           }
        }catch( KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ex ){
            System.err.println( "error: " + ex.getMessage() );
        }
        return wsResult && itResult;
    }
    
    /**
     * Loads both stores first. Then, for each resource in turn, it adds that resource's
     * certificates to both stores and rewrites both files, so after the first resource both files
     * already hold alias1 even if the second step fails. Returns false when a keystore, I/O or
     * certificate error is caught, and true otherwise.
     */
    public boolean Install(){
        // we read and parse the user's current cacerts file, and we add this app's certificates to the file.
        // this app adds two certificates, the WEPS webstart cert and the cert for infosys.ars.usda.gov.
        try {
            // Read the user-specific cacerts file  , parse each entry in the file, add them to the KeyStore 
            this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
           // A non-empty file is loaded so its existing entries survive the rewrite below.
           if( this.wsCertFile.length() > 0  ) {
                InputStream certFileInStream = new FileInputStream( this.wsCertFile );
                this.keyStore.load( certFileInStream, this.wsPassword );
                certFileInStream.close();
           }else {
                this.keyStore.load(null); // if the file is empty, need to call load with null to initialize
            }
            // the IcedTea-Web keystore is read too, so the entries it already holds are kept
            KeyStore itKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            if( this.itCertFile.length() > 0  ) {
                InputStream certFileInStream = new FileInputStream( this.itCertFile );
                itKeyStore.load( certFileInStream, this.itPassword );
                certFileInStream.close();
            }else {
                itKeyStore.load(null);
            }
            // now add the first certificate
            InputStream certResourceInStream = this.getClass().getResourceAsStream( this.certInResource1 );
            System.err.println( "certInStream=" + certResourceInStream.toString() );
            System.err.println( "certInStream available=" + certResourceInStream.available() );
            // The buffered stream supports mark/reset, which lets CertificateFactory read one
            // certificate at a time and leave the stream at the next one.
            BufferedInputStream certInStreamBuffered = new BufferedInputStream( certResourceInStream );
            System.err.println( "certInStreamBuffered=" + certInStreamBuffered.toString() );
            System.err.println( "certInStream available=" + certInStreamBuffered.available() );
            Certificate cert;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The loop runs while bytes remain, so a resource holding several certificates is
            // parsed several times. Each certificate goes under the same alias and replaces the
            // one before it, so only the last one stays.
            while (certInStreamBuffered.available() > 0 )   {
                cert = cf.generateCertificate(certInStreamBuffered);
                // The same Certificate goes into both stores, so both files get identical alias1
                // entries alongside what each held before.
                this.keyStore.setCertificateEntry( this.alias1, cert );
                itKeyStore.setCertificateEntry( this.alias1, cert );
                System.err.println( "set certificate: " + cert.toString() );
            }
            certInStreamBuffered.close();
            certResourceInStream.close();
            // Rewrite the keystores with the combined certificates
            OutputStream certFileOutStream = new FileOutputStream( this.wsCertFile );
            // FileOutputStream truncates the file, so the whole store, old entries plus new, is
            // written back with the password it was loaded with.
            this.keyStore.store( certFileOutStream, this.wsPassword );
            // the IcedTea-Web keystore, with the same certificates added, is written to its own file
            certFileOutStream.close();
            certFileOutStream = new FileOutputStream( this.itCertFile );
            itKeyStore.store( certFileOutStream, this.itPassword );
            certFileOutStream.close();
            
            // this is the second cert
            certResourceInStream = this.getClass().getResourceAsStream( this.certInResource2 );
            // The second resource is parsed by the same factory into the same in-memory stores,
            // which still hold alias1.
            System.err.println( "certInStream=" + certResourceInStream.toString() );
            System.err.println( "certInStream available=" + certResourceInStream.available() );
            certInStreamBuffered = new BufferedInputStream( certResourceInStream );
            System.err.println( "certInStreamBuffered=" + certInStreamBuffered.toString() );
            System.err.println( "certInStream available=" + certInStreamBuffered.available() );
            while (certInStreamBuffered.available() > 0 )   {
                cert = cf.generateCertificate(certInStreamBuffered);
                this.keyStore.setCertificateEntry( this.alias2, cert );
                itKeyStore.setCertificateEntry( this.alias2, cert );
                System.err.println( "set certificate: " + cert.toString() );
            }
            certInStreamBuffered.close();
            certResourceInStream.close();
            // Rewrite the keystores with the combined certificates
            certFileOutStream = new FileOutputStream( this.wsCertFile );
            // Both files are rewritten again and now contain alias1 and alias2, the state check
            // tests for.
            this.keyStore.store( certFileOutStream, this.wsPassword );
            // the IcedTea-Web keystore, with the same certificates added, is written to its own file
            certFileOutStream.close();
            certFileOutStream = new FileOutputStream( this.itCertFile );
            itKeyStore.store( certFileOutStream, this.itPassword );
            certFileOutStream.close();
        }catch( KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ex ){
            System.err.println( "error: " + ex.getMessage() );
            // Any file rewritten before the failure keeps its new contents.
            return false;
        }
        return true;
    }
}
