/*
 * Keeps one Java keystore file that holds the server's TLS key and certificate, and manages that
 * entry. The path is set statically, and the first getInstance call loads the file and reads the
 * key and certificate under the working alias into shared fields. Import, self-signed generation
 * and restore each write a new entry under that alias through saveCert, which stores the file and
 * calls Global.reboot. getCertificateInfo reports the entry and exportCSR signs a request with it.
 * newSSLContextFactory points a Jetty SslContextFactory at the same file and alias and picks its
 * cipher suites.
 */
package com.obterel.KX.manager.security;

import com.obterel.KX.manager.events.ErrorLogger;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.OtherEvent;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.main.KEException;
import com.obterel.KX.manager.util.Escaper;
import com.obterel.KX.manager.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Lazy singleton: the constructor is private, so getInstance is the only way in, and the keystore
 * file is loaded when that instance is built.
 */
public class KEKeystore
{
    private static final Logger LOG = Log.getLogger(KEKeystore.class);
    private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
    /**
     * 24 × 60 × 60 × 1000 milliseconds, one day.
     */
    private static final long ONEDAY = 86400000l;
    /**
     * 365 days in milliseconds (365 × 86,400,000), so VALIDATION_PERIOD is 3,650 days with no leap
     * days counted.
     */
    private static final long ONEYEAR = 31536000000l;
    private static final long VALIDATION_PERIOD = ONEYEAR * 10;

    /**
     * Static and read by the constructor, so it must be set before the first getInstance call;
     * later changes only affect saveCert and newSSLContextFactory.
     */
    private static String _keystorePath;
    /**
     * Read when the file is loaded and for every key read and write, so a setter call after
     * getInstance changes later operations but not the load already done.
     */
    private String _keystorePassword = "12345678";
    private String _keystoreManagerPassword = "12345678";
    /**
     * Working alias: the entry Jetty serves through setCertAlias and the one every import,
     * generation and restore overwrites.
     */
    private static final String ALIAS = "1";
    /**
     * Source entry for restoreDefault; it is only read here, never written.
     */
    private static final String DEFAULT_ALIAS = "default";

    private KeyStore keystore;
    private String alias = ALIAS;
    /**
     * Static and set only by loadVariables, so after saveCert they keep describing the key loaded
     * at startup.
     */
    private static PublicKey publicKey = null;
    private static PrivateKey privateKey = null;
    private Certificate cert;
    /**
     * Created on first use and shared; generateSelfSignedCertificate reinitializes it on every
     * call.
     */
    private static KeyPairGenerator keyGen = null;
    private static KEKeystore instance = null;
    private String sigAlgName;
    /**
     * Used only to split the subject given to generateSelfSignedCertificate.
     */
    private Escaper _escaper = new Escaper('/', '\\', "/\\&");

    public static final String DH_DEFAULT = "default";
    public static final String DH_DISABLE = "disable";
    public static final String DH_FORCE = "force";

    /**
     * Included for the DH_DEFAULT option and for any unrecognised option value; AES-256 suites
     * come first, then AES-128.
     */
    public static final String[] cipherSuitesStrong = new String[] { 
        "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
        "TLS_RSA_WITH_AES_256_CBC_SHA256",
        "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384",
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
        "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_RSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
        "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA"};

    public static final String[] cipherSuitesDiffieHellmanOnly = new String[] { 
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 
        "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 
        "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", 
        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 
        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA" };
    
    public static final String[] cipherSuitesDiffieHellmanExcluded = new String[] { 
        "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_EMPTY_RENEGOTIATION_INFO_SCSV" };

    public static void setKeystorePath(String keystorePath)
    {
        _keystorePath = keystorePath;
    }

    public static String getKeystorePath()
    {
        return _keystorePath;
    }

    /**
     * Builds a Jetty SSL factory from the singleton's passwords and the keystore path. The option
     * must be non-null since equals is called on it, and only DH_DISABLE and DH_FORCE select the
     * shorter lists.
     */
    public static SslContextFactory newSSLContextFactory(String cipherDiffieHellman)
    {
        KEKeystore ks = KEKeystore.getInstance();
        SslContextFactory sslCtxFactory = new SslContextFactory ();
        System.out.println("KEYSTORE:" + KEKeystore.getKeystorePath());
        sslCtxFactory.setKeyStorePath(KEKeystore.getKeystorePath());
        sslCtxFactory.setKeyStorePassword(ks.getKeystorePassword());
        sslCtxFactory.setKeyManagerPassword(ks.getKeystoreManagerPassword());
        // The keystore file doubles as trust store, opened with the same keystore password.
        sslCtxFactory.setTrustStore(KEKeystore.getKeystorePath());
        sslCtxFactory.setTrustStorePassword(ks.getKeystorePassword());

        // we need to set alias to whatever 'alias' is in java keystore
        sslCtxFactory.setCertAlias(ALIAS);
        
        // choose the cipher suites by the Diffie-Hellman option
        if (cipherDiffieHellman.equals(DH_DISABLE))
        {
            sslCtxFactory.setIncludeCipherSuites(cipherSuitesDiffieHellmanExcluded);
        }
        else if (cipherDiffieHellman.equals(DH_FORCE))
        {
            sslCtxFactory.setIncludeCipherSuites(cipherSuitesDiffieHellmanOnly);
        }
        else
        {
            // Reached for DH_DEFAULT and for every other string.
            sslCtxFactory.setIncludeCipherSuites(cipherSuitesStrong);
        }
        
        return sslCtxFactory;
    }

    public String getKeystorePassword()
    {
        return _keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword)
    {
        this._keystorePassword = keystorePassword;
    }

    public String getKeystoreManagerPassword()
    {
        return _keystoreManagerPassword;
    }

    public void setKeystoreManagerPassword(String keystoreManagerPassword)
    {
        this._keystoreManagerPassword = keystoreManagerPassword;
    }
    
    /**
     * Adds the Bouncy Castle provider first because later signing and conversion name it through
     * BC. Any failure here, such as a null or missing path, is only printed, leaving an instance
     * whose keystore may be unloaded.
     */
    private KEKeystore()
    {
        try
        {
            Security.addProvider(new BouncyCastleProvider());
            // load the keystore
            keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream fin = new FileInputStream(_keystorePath);
            keystore.load(fin, _keystorePassword.toCharArray());
            fin.close();
            // Runs only after a successful load, so the key fields stay null if the file could not
            // be read.
            loadVariables();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills privateKey, cert and publicKey from the working alias and chooses a signature
     * algorithm from the key type; errors are printed rather than thrown.
     */
    private void loadVariables()
    {
        try
        {
            // The key is read with the keystore password; the manager password is not used here.
            privateKey = (PrivateKey) keystore.getKey(alias, _keystorePassword.toCharArray());
            cert = keystore.getCertificate(alias);
            if (cert == null)
            {
                LOG.warn("alias has no public key (certificate)");
            }
            publicKey = cert.getPublicKey();

            // load up the algorithm from the key
            String keyAlgName = privateKey.getAlgorithm();
            // DSA and DSS keys map to SHA1WithDSA, RSA keys to SHA1WithRSA; any other type only
            // logs and leaves sigAlgName as it was.
            if ("DSA".equalsIgnoreCase(keyAlgName) || "DSS".equalsIgnoreCase(keyAlgName))
            {
                this.sigAlgName = "SHA1WithDSA";
            }
            else if ("RSA".equalsIgnoreCase(keyAlgName))
            {
                this.sigAlgName = "SHA1WithRSA";
            }
            else
            {
                ErrorLogger.log(getClass(), "Cannot derive signature algorithm");
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Not synchronized; the first caller creates and loads the instance.
     */
    public static KEKeystore getInstance()
    {
        if (instance == null)
        {
            instance = new KEKeystore();
        }
        return instance;
    }

    public PublicKey getPublicKey()
    {
        return publicKey;
    }

    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    /**
     * Copies the key and chain stored under the default alias into the working alias, logs the
     * restore for the session and reports the new entry. Any failure is wrapped in a
     * RuntimeException.
     */
    public CertInfo restoreDefault(String sessionId)
    {
        try
        {
            PrivateKey key = (PrivateKey) keystore.getKey(DEFAULT_ALIAS, _keystorePassword.toCharArray());
            Certificate cert = keystore.getCertificate(DEFAULT_ALIAS);
            saveCert(key, cert);
            
            Global.getEventManager().log(new OtherEvent(KEEvent.ET_MANAGER_RESTORE_CERTIFICATE), sessionId);

            return getCertificateInfo();
        }
        catch (Throwable e)
        {
            e.printStackTrace();

            throw new RuntimeException("Failed to restore default certificate!", e);
        }
    }

    /**
     * Accepts a PEM certificate for the existing private key: the text from the first BEGIN
     * CERTIFICATE marker on is parsed, must be valid now and must carry the same public key as the
     * one loaded at startup before it replaces the working entry.
     */
    public CertInfo importCert(String sessionId, InputStream certStream)throws KEException
    {
        try
        {
            PrivateKey key = (PrivateKey) keystore.getKey(alias, _keystorePassword.toCharArray());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            StringWriter writer = new StringWriter();
            // Reads the whole stream as ASCII text so the PEM header can be searched; anything
            // before the header is dropped by the substring below.
            IOUtils.copy(certStream, writer, "US-ASCII");
            String str = writer.toString();
            
            int pos = str.indexOf("-----BEGIN CERTIFICATE-----");
            if(pos == -1)
                throw new KEException(EC.INVALID_CERTIFICATE);
            
            X509Certificate cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(str.substring(pos).getBytes("US-ASCII")));
            
            //make sure the certificate is valid
            cert.checkValidity(new Date());
            
            PublicKey pk1 = cert.getPublicKey();
            
            // Compares the MD5 fingerprints of both encoded public keys; equal fingerprints are
            // taken as the same key pair.
            String md5 = Utils.getMD5FingerPrint(pk1.getEncoded());
            String md5_key = Utils.getMD5FingerPrint(publicKey.getEncoded());
            
            //make sure the certificate matches the key of the current certificate
            if(!md5.equals(md5_key))
            {
                LOG.warn("Imported certificate does not match.");
                throw new KEException(EC.CERTIFICATE_NOTMATCH);
            }
            
            saveCert(key, cert);
            Global.getEventManager().log(new OtherEvent(KEEvent.ET_MANAGER_IMPORT_CERTIFICATE), sessionId);

            return getCertificateInfo();
        }
        catch(KEException e)
        {
            // Rethrown first so the specific codes raised above are not turned into FAIL by the
            // Throwable catch.
            throw e;
        }
        catch(CertificateExpiredException e)
        {
            throw new KEException(EC.CERTIFICATE_EXPIRED);
        }
        catch (CertificateNotYetValidException e) {
            // A certificate that is not yet valid is reported with the same expired code.
            throw new KEException(EC.CERTIFICATE_EXPIRED);
        }
        catch (Throwable e)
        {
            throw new KEException(EC.FAIL);
        }
    }
    
    /**
     * Replaces the working alias with the key and a one-certificate chain, writes the whole
     * keystore back to its path and only then calls Global.reboot, so the new entry is on disk
     * before the reboot.
     */
    private void saveCert(PrivateKey key, Certificate cert) throws Throwable
    {
        // The key is protected with the keystore password, matching how getKey reads it throughout
        // this class.
        keystore.setKeyEntry(alias, key, _keystorePassword.toCharArray(), new Certificate[] { cert });
        FileOutputStream fos = new FileOutputStream(_keystorePath);
        keystore.store(fos, _keystorePassword.toCharArray());
        fos.close();
        
        Global.reboot();
    }

    /**
     * Creates a fresh 2048-bit RSA key pair and a self-signed X.509 certificate for the given
     * subject, stores both as the working entry and returns its info. Any failure, including an
     * empty subject, surfaces as a RuntimeException.
     */
    public CertInfo generateSelfSignedCertificate(String sessionId, String subject)
    {
        try
        {
            if (keyGen == null)
            {
                keyGen = KeyPairGenerator.getInstance("RSA", BC);
            }
            keyGen.initialize(2048, new SecureRandom());

            KeyPair pair = keyGen.generateKeyPair();
            
            // An empty subject makes charAt throw, which the catch wraps like any other failure.
            if(subject.charAt(0) == '/')
                subject = subject.substring(1);
            
            // The escaper's sections are joined with commas into the distinguished name
            // X500Principal parses; sections CN=a and O=b become CN=a,O=b.
            List<String> sections = _escaper.unescape(subject);
            String convertedSubj = StringUtils.join(sections, ',');
                        
            // our strings have to be a X500Prinipal object
            X500Principal principal = new X500Principal(convertedSubj);

            // valid from a day before
            long now = System.currentTimeMillis();
            // Backdated one day so the checkValidity call below already passes.
            Date notBefore = new Date(now - ONEDAY);
            // and ten years in the future
            Date notAfter = new Date(now + VALIDATION_PERIOD);

            // serial number from the current time
            BigInteger serial = BigInteger.valueOf(now);
            
            // Subject and issuer are the same principal, which makes the certificate self-signed.
            // The serial is the current time in milliseconds, so two certificates made in the same
            // millisecond would share it.
            X509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(principal, serial, notBefore, notAfter, principal, pair.getPublic());
            // Overwrites the SHA1 choice from loadVariables; the key made here is always RSA.
            sigAlgName = "SHA256WithRSAEncryption";
            ContentSigner sigGen = new JcaContentSignerBuilder(sigAlgName).setProvider(BC).build(pair.getPrivate());

            X509Certificate cert = new JcaX509CertificateConverter().setProvider(BC).getCertificate(certGen.build(sigGen));

            // The new certificate must be valid now and its signature must verify with its own
            // public key before it is saved.
            cert.checkValidity(new Date());
            cert.verify(cert.getPublicKey());
            
            saveCert(pair.getPrivate(), cert);
            
            Global.getEventManager().log(new OtherEvent(KEEvent.ET_MANAGER_NEW_CERTIFICATE), sessionId);

            return getCertificateInfo();
        }
        catch (Throwable t)
        {
            t.printStackTrace();

            throw new RuntimeException("Failed to generate self-signed certificate!", t);
        }
    }
    
    /**
     * Returns the CSR as PEM bytes; if exportCSR fails it prints the error and the bytes hold
     * whatever was written, possibly nothing.
     */
    public byte[] getCSR()
    {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bs);
        exportCSR(ps);
        // Read after exportCSR has closed its PEMWriter, which flushes the text into the buffer;
        // the closes below then have nothing left to flush.
        byte[] bytes = bs.toByteArray();
        try
        {
            if(ps != null) ps.close();
            if(bs != null) bs.close();
        }
        catch(Throwable th) {}
        
        return bytes;
    }

    /**
     * Builds a PKCS#10 request signed with the working alias's private key, using the current
     * certificate's subject and the public key loaded at startup, and writes it as PEM to the
     * stream.
     */
    public void exportCSR(PrintStream out)
    {
        try
        {
            PrivateKey key = (PrivateKey) keystore.getKey(alias, _keystorePassword.toCharArray());
            Certificate cert = keystore.getCertificate(alias);
            if (cert == null)
            {
                LOG.warn("alias has no public key (certificate)");
            }
            sigAlgName = "SHA256WithRSAEncryption";
            ContentSigner signer = new JcaContentSignerBuilder(sigAlgName).setProvider(BC).build(key);
            // The subject is copied from the stored certificate, so that certificate must be an
            // X509Certificate.
            X500Principal subject = new X500Principal(((X509Certificate)cert).getSubjectDN().toString());

            PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, publicKey);

            // write the CSR in PEM form
            PKCS10CertificationRequest csr = builder.build(signer);
            PEMWriter pemWrt = new PEMWriter(new OutputStreamWriter(out));
            pemWrt.writeObject(csr);
            
            // Closing the PEMWriter also closes the given stream through the OutputStreamWriter.
            pemWrt.close();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Summarises the working certificate: subject and issuer names, MD5 and SHA-1 fingerprints,
     * validity dates and serial number. Returns null if the keystore cannot be read.
     */
    public CertInfo getCertificateInfo()
    {
        try
        {
            X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
            
            // The serial is hexified from BigInteger.toByteArray, the two's-complement form, which
            // carries an extra leading zero byte when the top bit is set; 0x80 gives the bytes 00
            // and 80.
            CertInfo certInfo = new CertInfo(new Organization(cert.getSubjectDN().getName()),
                    new Organization(cert.getIssuerDN().getName()), Utils.getMD5FingerPrint(cert),
                    Utils.getSHA1FingerPrint(cert), cert.getNotAfter(), cert.getNotBefore(), Utils.hexify(cert
                            .getSerialNumber().toByteArray(), ":"));
            
            return certInfo;
        }
        catch (KeyStoreException e)
        {
            e.printStackTrace();

            return null;
        }
    }
}
