package com.elrador.configuration;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * The app's own trust store, kept as a file in the app's files directory. Callers synchronize on
 * this class.
 */
public class ZumoKeystore
{
	private static final String FILE_NAME = "trusted.keystore";
	private static final char[] PASSWORD = "elrador".toCharArray();

	/** An empty store when the file does not exist yet. */
	public static KeyStore loadKeyStore(Context context)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		KeyStore ks = KeyStore.getInstance( KeyStore.getDefaultType() );
		File file = new File( context.getFilesDir(), FILE_NAME );
		if ( file.exists() )
		{
			InputStream in = new FileInputStream( file );
			try
			{
				ks.load( in, PASSWORD );
			}
			finally
			{
				in.close();
			}
		}
		else
			ks.load( null, PASSWORD );
		return ks;
	}

	/** Adds the base64 DER certificate under alias unless the alias is taken, then saves. */
	public static void addTrustedCertificate(Context context, String alias, String base64Cert)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		KeyStore ks = loadKeyStore( context );
		if ( ks.containsAlias( alias ) )
			return;
		byte[] der = Base64.decode( base64Cert, Base64.DEFAULT );
		ks.setCertificateEntry( alias,
				CertificateFactory.getInstance( "X.509" ).generateCertificate( new ByteArrayInputStream( der ) ) );
		OutputStream out = new FileOutputStream( new File( context.getFilesDir(), FILE_NAME ) );
		try
		{
			ks.store( out, PASSWORD );
		}
		finally
		{
			out.close();
		}
	}
}
